package com.bravenix.dian.piesesha.mp3;

/**
 * What a stream's server tells of itself on its status page.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Not 0 while the server has a source. */
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbps. */
	final int bitrate;
	private final String songTitle;

	StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared metadata that stands for none. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
