package com.bravenix.dian.piesesha.mp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of a track off the main thread; the screen keeps the task to cancel it.
 */
public abstract class TrackInfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	interface Listener {
		void onTrackInfo(String title, String artist, String album, String year);
	}

	/** Title, artist, album and year, "" for a tag the track lacks. */
	static final String[] NO_TAGS = {"", "", "", ""};

	/**
	 * Reads the tags of the track that the retriever was given, then releases it. A retriever that
	 * holds no readable track gives NO_TAGS.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		try {
			return new String[] {
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
		} catch (RuntimeException e) {
			return NO_TAGS;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Released as far as it goes; the tags are read.
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	static void deliver(Listener listener, String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
