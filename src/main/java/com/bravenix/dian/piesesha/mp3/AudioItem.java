package com.bravenix.dian.piesesha.mp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name (read from the playlist's folder), a file path
 * or a URL.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from, as the track types array names it in lower case.
	 */
	enum TrackType {
		ASSET,
		FILE,
		URL,
		STREAM;

		/** A live stream: it has no end and no file to keep. */
		boolean isStream() {
			return this == STREAM;
		}

		static TrackType parse(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	final String uri;
	final String title;
	final String description;
	final TrackType trackType;
	String artist = "";
	String album = "";
	String year = "";

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The shared item that stands for no track. */
	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** Read over HTTP, so a copy can be kept in the cache (streams aside). */
	boolean isCacheable() {
		String lowerUri = uri.toLowerCase(Locale.US);
		return lowerUri.startsWith("http://") || lowerUri.startsWith("https://");
	}

	/** A link to the iTunes store, which is shared along with the track. */
	boolean isITunes() {
		return uri.toLowerCase(Locale.US).contains("itunes.apple.com");
	}

	/** The asset's path: the uri within the playlist's folder, when it has one. */
	String assetPath(String folder) {
		return folder != null && !"".equals(folder) ? folder + '/' + uri : uri;
	}

	/** The uri as compared with others, ignoring case: trimmed and without a trailing slash. */
	static String normalizeUri(String uri) {
		String normalized = uri.trim();
		return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	/** True when both items are there and name the same track. */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null
				&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AudioItem)) {
			return false;
		}
		AudioItem item = (AudioItem) other;
		return uri.equals(item.uri) && title.equals(item.title)
				&& description.equals(item.description) && trackType == item.trackType
				&& artist.equals(item.artist) && album.equals(item.album) && year.equals(item.year);
	}

	@Override
	public int hashCode() {
		return uri.hashCode() * 31 + title.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			AudioItem item = new AudioItem(source.readString(), source.readString(),
					source.readString(), TrackType.valueOf(source.readString()));
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
