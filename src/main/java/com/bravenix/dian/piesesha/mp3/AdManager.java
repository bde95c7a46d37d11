package com.bravenix.dian.piesesha.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad network, so no ad is ever loaded or shown and
 * the ad area stays empty.
 */
final class AdManager {

	private AdManager() {
	}

	/** Leaves the ad area empty: there is no banner to put in it. */
	static void setupAdLayout(Activity activity, LinearLayout adLayout) {
	}

	/** Told when an interstitial chance has passed; there is no ad to load next. */
	static void onInterstitialChancePassed() {
	}

	/** Told when the app comes back to the front; there is no ad to refresh. */
	static void onAppRestart() {
	}
}
