package com.bravenix.dian.piesesha.mp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a file or URL track; a track that cannot be read gives no tags.
 */
public class UrlInfoTask extends TrackInfoFetchTask<String, String[]> {
	private final Listener listener;

	UrlInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uris[0].toLowerCase(Locale.US).startsWith("http")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
		} catch (RuntimeException e) {
			// Not a readable track: readTags gives no tags.
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
