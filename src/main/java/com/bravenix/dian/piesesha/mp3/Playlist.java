package com.bravenix.dian.piesesha.mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one screen with the current track, the repeat and shuffle modes and the order in
 * which they move from track to track.
 */
public class Playlist {

	enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	enum RefreshType {
		AUTOMATIC
	}

	/** Why the playlist moves on: the listener asked (MANUAL) or a track ended (AUTOMATIC). */
	enum Advance {
		MANUAL,
		AUTOMATIC
	}

	private static Random random;

	String id;
	String title;
	String author;
	String genre;
	String album;
	String year;
	String activityClassName;
	String folder;
	RefreshType refreshType = RefreshType.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	int currentIndex = -1;
	long expandedTime;
	ArrayList<AudioItem> items = new ArrayList<AudioItem>();
	/** The track indices in shuffled order; null until the first reshuffle. */
	ArrayList<Integer> shuffleOrder;
	AudioService.State playerState = AudioService.State.Stopped;

	private Playlist() {
	}

	/**
	 * The playlist that a PlaylistFile has loaded.
	 */
	Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			id = string(json, "id");
			title = string(json, "title");
			author = string(json, "author");
			genre = string(json, "genre");
			album = string(json, "album");
			year = string(json, "year");
			activityClassName = string(json, "activityClassName");
			folder = string(json, "folder");
			refreshType = RefreshType.valueOf(json.getString("refreshType"));
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			currentIndex = json.getInt("currentIndex");
			expandedTime = json.getLong("expandedTime");
			JSONArray jsonItems = json.getJSONArray("items");
			for (int i = 0; i < jsonItems.length(); i++) {
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				AudioItem item = new AudioItem(jsonItem.getString("uri"), jsonItem.getString("title"),
						jsonItem.getString("description"),
						AudioItem.TrackType.valueOf(jsonItem.getString("trackType")));
				item.artist = jsonItem.getString("artist");
				item.album = jsonItem.getString("album");
				item.year = jsonItem.getString("year");
				items.add(item);
			}
			JSONArray jsonOrder = json.optJSONArray("shuffleOrder");
			if (jsonOrder != null) {
				shuffleOrder = new ArrayList<Integer>();
				for (int i = 0; i < jsonOrder.length(); i++) {
					shuffleOrder.add(jsonOrder.getInt(i));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a playlist", e);
		}
	}

	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	/** Whether this screen's playlist comes through the playlist manager (res/values/bools.xml). */
	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	/** Makes the random source of the shuffle order. */
	static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Null for an index out of range. */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentTrack(int index) {
		return index == currentIndex;
	}

	/** The key of the track's entry in the audio cache: its uri. */
	String getCacheKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The same screen's playlist: the same id for the same screen class. */
	boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id)
				&& ObjectUtils.equal(activityClassName, other.activityClassName);
	}

	/** A new random order of all the tracks. */
	void reshuffle() {
		ensureInitialized();
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder, random);
	}

	/** The track index at a position of the playing order: shuffled or as listed. */
	private int trackAt(int position) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				reshuffle();
			}
			return shuffleOrder.get(position);
		}
		return position;
	}

	/** The position of the current track in the playing order, -1 for none. */
	private int currentPosition() {
		for (int position = 0; position < items.size(); position++) {
			if (trackAt(position) == currentIndex) {
				return position;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the playing order; false when there is none to move to. At the end
	 * of a track ONE_TRACK stays on it; past the last track only ALL_TRACKS goes back to the first.
	 */
	boolean moveToNext(Advance advance) {
		if (items.isEmpty()) {
			return false;
		}
		if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = currentPosition() + 1;
		if (position < items.size()) {
			currentIndex = trackAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(0);
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the previous track of the playing order; before the first only ALL_TRACKS wraps. */
	boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		int position = currentPosition() - 1;
		if (position >= 0) {
			currentIndex = trackAt(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = trackAt(items.size() - 1);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Builds a playlist from the string arrays of a screen: one track per file, with its title,
	 * description and track type at the same index.
	 */
	static class PlaylistExpander {

		enum Source {
			RESOURCES
		}

		enum PlaylistExpanderState {
			PENDING,
			EXPANDING,
			DONE,
			CANCELLED
		}

		String id;
		String title;
		String author;
		String genre;
		String album;
		String year;
		String activityClassName;
		Source source;
		RefreshType refreshType = RefreshType.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private long expandedTime;

		/** For the screen given: its class names the playlist's screen. */
		PlaylistExpander(Context context) {
			activityClassName = context.getClass().getName();
		}

		PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Puts the tracks of the arrays in the playlist, until cancelled. */
		void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			items.clear();
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
			}
		}

		/** setTracks, marking the expansion's state and time. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state = PlaylistExpanderState.EXPANDING;
			setTracks(files, titles, descriptions, trackTypes);
			expandedTime = System.currentTimeMillis();
			if (!isCancelled()) {
				state = PlaylistExpanderState.DONE;
			}
			return this;
		}

		/** The playlist of the tracks set, its first track current. */
		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.genre = genre;
			playlist.album = album;
			playlist.year = year;
			playlist.activityClassName = activityClassName;
			playlist.refreshType = refreshType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandedTime = expandedTime;
			playlist.items.addAll(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.reshuffle();
			}
			return playlist;
		}

		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}
	}

	/**
	 * A playlist saved in the app's files as JSON, with the time it was saved.
	 */
	static class PlaylistFile {

		enum PlaylistFileState {
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		volatile PlaylistFileState state;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		JSONObject json;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none, IOException when it holds no
		 * playlist. A cancel during the read leaves the state CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream stream = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = stream.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				stream.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException("Not a playlist: " + filename, e);
			}
			state = PlaylistFileState.DONE;
		}

		/** Writes the playlist as JSON, stamped with the current time. */
		void write(DataOutputStream stream) throws IOException {
			try {
				json = new JSONObject();
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("author", playlist.author);
				json.put("genre", playlist.genre);
				json.put("album", playlist.album);
				json.put("year", playlist.year);
				json.put("activityClassName", playlist.activityClassName);
				json.put("folder", playlist.folder);
				json.put("refreshType", playlist.refreshType.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				json.put("expandedTime", playlist.expandedTime);
				JSONArray jsonItems = new JSONArray();
				for (AudioItem item : playlist.items) {
					jsonItems.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				json.put("items", jsonItems);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			stream.write(json.toString().getBytes("UTF-8"));
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}
	}
}
