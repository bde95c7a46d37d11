package com.bravenix.dian.piesesha.mp3;

import java.util.Locale;

/**
 * Formats a playing time in milliseconds as "m:ss".
 */
final class TimeFormat {

	private TimeFormat() {
	}

	/** Example: 75000 gives "1:15". */
	static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
