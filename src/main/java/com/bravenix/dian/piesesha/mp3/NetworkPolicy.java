package com.bravenix.dian.piesesha.mp3;

/**
 * Switches for the app's network use; both are on unless switched off.
 */
final class NetworkPolicy {
	static volatile boolean allowed = true;
	static volatile boolean downloadAllowed = true;

	private NetworkPolicy() {
	}

	static boolean isAllowed() {
		return allowed;
	}

	/** Downloads need the network too. */
	static boolean isDownloadAllowed() {
		return allowed && downloadAllowed;
	}
}
