package com.bravenix.dian.piesesha.mp3;

/**
 * The tags of a track.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
