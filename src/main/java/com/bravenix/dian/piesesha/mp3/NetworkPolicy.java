package com.bravenix.dian.piesesha.mp3;

/**
 * The switch for the app's network use; it is on unless switched off.
 */
final class NetworkPolicy {
	static volatile boolean allowed = true;

	private NetworkPolicy() {
	}

	static boolean isAllowed() {
		return allowed;
	}

	/** Downloads need the network. */
	static boolean isDownloadAllowed() {
		return allowed;
	}
}
