package com.bravenix.dian.piesesha.mp3;

import android.content.Context;

/**
 * The podcast settings of the app.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** Episodes are streamed: the app has no setting that picks another source. */
	static PlaybackSource getPlaybackSource(Context context) {
		return PlaybackSource.STREAM;
	}
}
