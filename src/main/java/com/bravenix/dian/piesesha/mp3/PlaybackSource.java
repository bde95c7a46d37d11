package com.bravenix.dian.piesesha.mp3;

/**
 * Where a podcast episode is played from.
 */
enum PlaybackSource {
	STREAM
}
