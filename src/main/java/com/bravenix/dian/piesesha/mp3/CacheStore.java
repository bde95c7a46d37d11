package com.bravenix.dian.piesesha.mp3;

import com.bravenix.dian.piesesha.mp3.CacheItem.CacheStatus;

/**
 * The audio cache: one CacheItem per source URI. The setters make the entry when there is none.
 */
public interface CacheStore {

	interface CacheListener {
		void onStatusChanged(String from, CacheStatus status);
	}

	/** The listener told of every status that is set; null for none. */
	void setListener(CacheListener listener);

	void setProgress(String from, int percent);

	void setProgressAndStatus(String from, int percent, CacheStatus status);

	void setStatus(String from, CacheStatus status);

	void setFilePath(String from, String path);

	void setDownloaded(String from, boolean downloaded);

	boolean contains(String from);

	/** The entry's file is downloaded. */
	boolean isCached(String from);

	CacheStatus getStatus(String from);

	String getFilePath(String from);

	String getFileName(String from);

	/** A path in the cache directory for the URI's file, distinct for each URI. */
	String generateFileName(String from);

	CacheItem getItem(String from);

	String getCacheDirectory();
}
