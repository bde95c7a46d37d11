package com.bravenix.dian.piesesha.mp3;

/**
 * Part of the ad service stand-in (see AdManager): the statuses of an interstitial ad, as
 * InterstitialHelperBase.getStatus() reports them. No ad network sets them in this build.
 */
final class AdStatus {
	static final int LOADING = 1;
	static final int LOADED = 2;
	static final int SHOWN = 3;
	static final int CLOSED = 4;

	private AdStatus() {
	}
}
