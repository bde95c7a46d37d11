package com.bravenix.dian.piesesha.mp3;

/**
 * The cache entry of one source URI: its status, whether its file is downloaded, where the file
 * is, and the stored progress in percent.
 */
public class CacheItem {

	enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	private static final CacheItem EMPTY = new CacheItem();

	CacheStatus status = CacheStatus.NONE;
	boolean downloaded;
	String filePath = "";
	String fileName = "";
	int progress;

	/** The shared entry that stands for none. */
	static CacheItem empty() {
		return EMPTY;
	}
}
