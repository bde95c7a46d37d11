/*
 * Keeps the audio cache entries in memory, keyed by source URI, and turns them into bytes and
 * back. Every setter goes through entry, which makes a missing entry first, while the getters go
 * through getItem, which hands back the shared empty entry instead, so an unknown URI reads as
 * NONE, not downloaded, with empty paths. write and read share one byte format, used both for the
 * file the saver and loader services keep and for parcels, so the two always agree.
 */
package com.bravenix.dian.piesesha.mp3;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.bravenix.dian.piesesha.mp3.CacheItem.CacheStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from source URI to CacheItem. The files are kept in this package's
 * folder on external storage. The map travels whole in intents and is saved in the same form by
 * write.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/** The shared map that stands for no cache. */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Entries are added and looked up under this object's lock in entry, contains, getItem and
	 * write.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Not part of the written form, so a map made by read or from a parcel starts with no
	 * listener.
	 */
	private CacheListener listener;

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/**
	 * The only place entries are added: the first setter call for a URI stores a fresh NONE entry,
	 * so callers never need to look one up first.
	 */
	private synchronized CacheItem entry(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	@Override
	public void setProgress(String from, int percent) {
		entry(from).progress = percent;
	}

	@Override
	public void setProgressAndStatus(String from, int percent, CacheStatus status) {
		setProgress(from, percent);
		setStatus(from, status);
	}

	@Override
	public void setStatus(String from, CacheStatus status) {
		entry(from).status = status;
		// Read once into a local, so a setListener(null) between the check and the call cannot
		// lead to a call on null.
		CacheListener statusListener = listener;
		if (statusListener != null) {
			statusListener.onStatusChanged(from, status);
		}
	}

	@Override
	public void setFilePath(String from, String path) {
		CacheItem item = entry(from);
		item.filePath = path;
		// The name is kept in step with the path, for example "/x/cache/ab.mp3" gives "ab.mp3";
		// read also comes through here, which is why fileName is never written.
		item.fileName = new File(path).getName();
	}

	@Override
	public void setDownloaded(String from, boolean downloaded) {
		entry(from).downloaded = downloaded;
	}

	@Override
	public synchronized boolean contains(String from) {
		return items.containsKey(from);
	}

	@Override
	public boolean isCached(String from) {
		// For a URI with no entry this reads the shared empty entry, so it gives false rather than
		// failing.
		return getItem(from).downloaded;
	}

	@Override
	public CacheStatus getStatus(String from) {
		return getItem(from).status;
	}

	@Override
	public String getFilePath(String from) {
		return getItem(from).filePath;
	}

	@Override
	public String getFileName(String from) {
		return getItem(from).fileName;
	}

	/** The SHA-1 of the URI in hex, with the extension of the URI's file. */
	@Override
	public String generateFileName(String from) {
		String lastSegment = from.substring(from.lastIndexOf('/') + 1);
		int dot = lastSegment.lastIndexOf('.');
		String extension = dot >= 0 ? lastSegment.substring(dot).replaceAll("[?#].*", "") : "";
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(from.getBytes(StandardCharsets.UTF_8))) {
				// A negative byte is formatted as unsigned, so each of the 20 digest bytes gives
				// two digits and the name is 40 hex characters.
				name.append(String.format("%02x", b));
			}
			return new File(getCacheDirectory(), name + extension).getPath();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.bravenix.dian.piesesha.mp3/cache").getPath();
	}

	/** Writes every entry; read gives the map back. */
	synchronized void write(DataOutputStream out) throws IOException {
		// Format: the entry count, then for each entry the URI, the status name, the downloaded
		// flag, the file path and the progress; entry order follows the map and read does not rely
		// on it.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		try {
			// A count of zero or less gives an empty map; a stream that ends early throws
			// EOFException.
			for (int count = in.readInt(); count > 0; count--) {
				String from = in.readUTF();
				CacheItem item = map.entry(from);
				item.status = CacheStatus.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				// Set through setFilePath so fileName is rebuilt from the path.
				map.setFilePath(from, in.readUTF());
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			// An unknown status name makes valueOf throw; it is turned into an IOException, which
			// AudioCacheLoader reports as ERROR.
			throw new IOException("Not an audio cache", e);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The parcel holds the same bytes as the saved file, so createFromParcel can use read.
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// A byte array stream does not fail.
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
