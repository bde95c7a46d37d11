package com.bravenix.dian.piesesha.mp3;

/**
 * Loads a remote playlist; its results go to a Callback.
 */
interface PlaylistLoader {

	interface Callback {
		/** The stream metadata of the playlist's item. */
		void onPlaylistItem(StreamMetadata streamMetadata);

		/** The page that came back and the error code. */
		void onPlaylistError(String html, int errorCode);
	}
}
