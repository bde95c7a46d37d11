package com.bravenix.dian.piesesha.mp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, then closes its file; a track that cannot be read gives no
 * tags.
 */
public class AssetInfoTask extends TrackInfoFetchTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		} catch (RuntimeException e) {
			// Not a readable track: readTags gives no tags.
		}
		String[] tags = readTags(retriever);
		try {
			files[0].close();
		} catch (IOException e) {
			// The tags are read already.
		}
		return tags;
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
