/*
 * A stub Helper returns its status and canShow fields from every hook, so each test sets the ad
 * state directly. The tests then watch when InterstitialHelperBase's show, onPause and onStop run
 * the counted action. The last test drives the real AudioService through Host to check which item
 * the static state receiver keeps.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** InterstitialHelperBase, as an ad network's helper would extend it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {

	/**
	 * release does nothing, and isReady mirrors canShow, so only status and canShow change the
	 * base class's choices.
	 */
	private static final class Helper extends InterstitialHelperBase {
		int status;
		boolean canShow = true;

		@Override
		protected boolean canShow(Activity visibleActivity) {
			return canShow;
		}

		@Override
		protected void release() {
		}

		@Override
		protected boolean isLoaded() {
			return status == AdStatus.LOADED;
		}

		@Override
		protected boolean isReady(Activity visibleActivity) {
			return canShow;
		}

		@Override
		protected int getStatus() {
			return status;
		}
	}

	private int runs;
	private final Runnable action = () -> runs++;

	@Test
	public void showRunsTheActionAtOnceWhenNoAdShows() {
		Helper helper = new Helper();
		helper.canShow = false;
		// When no ad can show, show returns false and runs the action at once. With LOADING or
		// LOADED it returns true but still runs the action right away, so runs goes from 1 to 3.
		assertFalse(helper.show(null, action));
		assertEquals(1, runs);

		helper.canShow = true;
		helper.status = AdStatus.LOADING;
		assertTrue(helper.show(null, action));
		helper.status = AdStatus.LOADED;
		assertTrue(helper.show(null, action));
		assertEquals(3, runs);
	}

	@Test
	public void aShownAdRunsTheActionOnPauseOrStopByItsStatus() {
		Helper helper = new Helper();
		helper.status = AdStatus.SHOWN;
		// While an ad is SHOWN, the action is held back. onStop then runs it once.
		assertTrue(helper.show(null, action));
		assertEquals(0, runs);
		helper.onStop();
		assertEquals(1, runs);

		helper.show(null, action);
		// Once the status is CLOSED, onStop leaves the held action alone. The first onPause runs
		// it, and a second onPause finds nothing left to run.
		helper.status = AdStatus.CLOSED;
		helper.onStop();
		assertEquals(1, runs);
		helper.onPause();
		assertEquals(2, runs);
		helper.onPause();
		assertEquals(2, runs);
	}

	@Test
	public void theStateReceiverKeepsTheItemOfTheFirstPauseAfterTheFlag() {
		Host host = new Host();
		InterstitialHelperBase.registerStateReceiver(host.app);
		AudioService service = host.audioService;
		service.setPlaylist(PlaylistTest.playlist("track1.mp3", "track2.mp3"));
		// Two play and pause rounds follow with the flag set. Keeping track1 and clearing the flag
		// shows only the first pause was taken.
		InterstitialHelperBase.pendingItemUpdate = true;
		for (int track = 0; track < 2; track++) {
			service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, track), 0, 1);
			Host.idle();
			service.onStartCommand(new Intent(AudioService.ACTION_PAUSE), 0, 2);
			Host.idle();
		}
		InterstitialHelperBase.unregisterStateReceiver(host.app);
		assertEquals("track1.mp3", InterstitialHelperBase.currentItem.uri);
		assertFalse(InterstitialHelperBase.pendingItemUpdate);
	}
}
