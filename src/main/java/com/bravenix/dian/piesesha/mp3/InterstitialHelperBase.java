package com.bravenix.dian.piesesha.mp3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase{
	/**
	 * Show the interstitial ad. Returns false when the ad could not be shown.
	 * @param visibleActivity The currently visible activity which the ad will be attached to.
	 * @param action What to do once the ad is done with, or right away when it could not be shown.
	 */
	public final boolean show(Activity visibleActivity, Runnable action) {
		// Replaces any earlier action not yet run, so only the latest one can run.
		pendingAction = action;
		// An ad still loading is not waited for; the action runs at once.
		if (getStatus() == AdStatus.LOADING) {
			runPendingAction();
			AdManager.onInterstitialChancePassed();
		}
		boolean shown = canShow(visibleActivity);
		// A LOADED status after canShow counts as not shown, so the action runs now.
		if (!shown || getStatus() == AdStatus.LOADED) {
			// The ad was not shown right now. Perform the action anyway
			runPendingAction();
			AdManager.onInterstitialChancePassed();
		}
		return shown;
	}


	protected abstract boolean canShow(Activity visibleActivity);
	protected abstract void release();
	protected abstract boolean isLoaded();
	protected abstract boolean isReady(Activity visibleActivity);
	protected abstract int getStatus();
	
	/**
	 * Runs the action once the ad is closed or shown, while onStop only accepts SHOWN.
	 */
	protected final void onPause(){
		if (getStatus() == AdStatus.CLOSED || getStatus() == AdStatus.SHOWN) {
			runPendingAction();
		}
		AdManager.onInterstitialChancePassed();
	}
	
	protected final void onStop() {
		if (getStatus() == AdStatus.SHOWN) {
			runPendingAction();
		}
		AdManager.onInterstitialChancePassed();
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onHidden() {
	}

	boolean shouldShow = true;

	static boolean stateFlag;

	/**
	 * The audio item read from the last paused state broadcast.
	 */
	static AudioItem currentItem;

	/**
	 * True while the current audio item should be read from the next paused state broadcast.
	 */
	static boolean pendingItemUpdate;

	private Runnable pendingAction;

	static Context appContext;

	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			AudioCacheService.registerAppReceiver(context, stateReceiver, intentFilter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				// Ignore error when already unregistered
				e.printStackTrace();
			}
			// Cleared even if unregistering failed, so the next register call creates a new
			// receiver.
			stateReceiver = null;
		}
	}

	private static AudioServiceReceiver stateReceiver;

	public static class AudioServiceReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !"com.bravenix.dian.piesesha.mp3.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				return;
			}
			// valueOf throws when the state extra is missing or names no State.
			AudioService.State newState = AudioService.State.valueOf(
					intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.STATE"));
			switch (newState) {
				case Paused:
					// Only the first Paused broadcast after the flag is set updates the item.
					if (pendingItemUpdate) {
						currentItem = (AudioItem) intent.getParcelableExtra("com.bravenix.dian.piesesha.mp3.extra.CURRENT_ITEM");
						pendingItemUpdate = false;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Cleared only after a normal run, so an action that throws stays pending.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
}
