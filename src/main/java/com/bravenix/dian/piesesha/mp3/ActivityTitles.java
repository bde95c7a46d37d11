package com.bravenix.dian.piesesha.mp3;

import android.content.Context;

/**
 * The titles of the app's screens, by their index in the activity_000_classes array.
 */
final class ActivityTitles {
	private static final int[] TITLES = {R.string.Audio310119_activity_title};

	private ActivityTitles() {
	}

	/** The app's name for an index that names no screen. */
	static String getTitle(Context context, int index) {
		return context.getString(index >= 0 && index < TITLES.length ? TITLES[index] : R.string.app_name);
	}
}
