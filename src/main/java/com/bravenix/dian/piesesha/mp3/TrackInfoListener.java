package com.bravenix.dian.piesesha.mp3;

/**
 * Takes the tags of a track, or null when it has none.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
