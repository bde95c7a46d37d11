/*
 * Drives the playlist manager service straight through onStartCommand with load, expand, save and
 * cancel intents, then checks the status it persists and the last broadcast it sends. Each test
 * routes intents through send, which delivers them in order and idles the Host once before any
 * assertion runs. The manager keeps its current playlist in static state, set and read through
 * setCurrentPlaylist and getCurrentPlaylist. Tests clear or replace that playlist so that a load
 * must really read the file. Most tests start from saveExpandedPlaylist, which leaves a saved
 * three-track playlist in FILE.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Audio310119_PlaylistManager's intents, statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every intent built by intent() names this file, and writeFile overwrites it, so a test can
	 * tamper with what the next load reads.
	 */
	private static final String FILE = "test_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built and created once per test instance; intents bypass startService and go straight to
	 * onStartCommand.
	 */
	private final Audio310119_PlaylistManager manager =
			Robolectric.buildService(Audio310119_PlaylistManager.class).create().get();

	/**
	 * All intents share start id 1, and Host.idle is called once after the whole batch rather than
	 * after each intent, so a cancel sent first in a batch is already seen by a load sent later in
	 * it.
	 */
	private void send(Intent... intents) {
		for (Intent intent : intents) {
			manager.onStartCommand(intent, 0, 1);
		}
		Host.idle();
	}

	/**
	 * Intents made without this helper, at 122 and 133, test the paths where the file name is
	 * missing or empty.
	 */
	private static Intent intent(String action) {
		return new Intent(action).putExtra(Audio310119_PlaylistManager.EXTRA_FILENAME, FILE);
	}

	/**
	 * A max age of 0 loads the file whatever its timestamp: at 108 the file still holds a
	 * timestamp an hour ahead, and the status is FRESH.
	 */
	private static Intent load(long maxAge) {
		return intent(Audio310119_PlaylistManager.ACTION_LOAD).putExtra(Audio310119_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
	}

	/**
	 * Names the four resource arrays the manager expands from and asks for a save afterwards; the
	 * test at 146 leaves the arrays out to get ERROR_EXPANDING.
	 */
	private static Intent expand() {
		return intent(Audio310119_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio310119_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio310119_track_files)
				.putExtra(Audio310119_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio310119_track_titles)
				.putExtra(Audio310119_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio310119_track_descriptions)
				.putExtra(Audio310119_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio310119_track_types)
				.putExtra(Audio310119_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private PlaylistStatus status() {
		return Audio310119_PlaylistManager.readStatus(app);
	}

	/** The last broadcast's action, shortened to its last part, and its status extra. */
	private String lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// get(-1) throws if nothing has been broadcast yet, so each caller sends at least one
		// intent first.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		String action = last.getAction();
		// For example, an action ending in ".PLAYLIST_SAVED" with no status extra gives
		// "PLAYLIST_SAVED null".
		return action.substring(action.lastIndexOf('.') + 1) + " "
				+ last.getStringExtra(Audio310119_PlaylistManager.EXTRA_STATUS);
	}

	private void saveExpandedPlaylist() {
		// PlaylistTest.playlist() with no files gives an empty playlist; the three tracks come
		// only from the resource arrays named by expand().
		Audio310119_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist());
		send(expand());
	}

	private void writeFile(String text) throws IOException {
		// Mode 0 is MODE_PRIVATE, which truncates any existing file before the text is written.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void expandsFromTheArraysSavesAndLoadsBack() {
		saveExpandedPlaylist();
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals("PLAYLIST_SAVED null", lastBroadcast());
		assertEquals(3, Audio310119_PlaylistManager.getCurrentPlaylist().size());

		// With the in-memory playlist cleared, the title checked at 94 can only have come from the
		// file.
		Audio310119_PlaylistManager.setCurrentPlaylist(null);
		send(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("PLAYLIST_LOADED null", lastBroadcast());
		assertEquals("Night Drive", Audio310119_PlaylistManager.getCurrentPlaylist().getItem(2).title);
	}

	@Test
	public void aPlaylistOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception {
		saveExpandedPlaylist();
		// The JSON just saved is kept so that only its timestamp changes between loads.
		String saved = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8);
		long now = System.currentTimeMillis();
		// Two days old against a one-day max age, and an hour in the future, must both count as
		// STALE.
		for (long timestamp : new long[] {now - 2 * DateUtils.DAY_IN_MILLIS, now + DateUtils.HOUR_IN_MILLIS}) {
			// Only the first "timestamp" number is replaced, for example with now minus two days.
			writeFile(saved.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + timestamp));
			send(load(DateUtils.DAY_IN_MILLIS));
			assertEquals(PlaylistStatus.STALE, status());
			assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		}
		send(load(0));
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void aMissingFileIsNotFoundAndAnotherFileIsAnError() throws Exception {
		// No file has been written yet, so the load reports NOT_FOUND rather than an error.
		send(load(0));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
		// Text that is not JSON and a JSON object holding only a timestamp are both ERROR_LOADING,
		// not NOT_FOUND.
		for (String text : new String[] {"not json", "{\"timestamp\":1}"}) {
			writeFile(text);
			send(load(0));
			assertEquals(PlaylistStatus.ERROR_LOADING, status());
		}
		// A load with no file name broadcasts ERROR with ERROR_LOADING.
		send(new Intent(Audio310119_PlaylistManager.ACTION_LOAD));
		assertEquals("ERROR ERROR_LOADING", lastBroadcast());
	}

	@Test
	public void savingNeedsAPlaylistAndAName() {
		// A save with no playlist fails even though the file name is given.
		Audio310119_PlaylistManager.setCurrentPlaylist(null);
		send(intent(Audio310119_PlaylistManager.ACTION_SAVE));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals("ERROR ERROR_SAVING", lastBroadcast());
		Audio310119_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist("a"));
		// An empty file name fails the same way as a missing playlist.
		send(new Intent(Audio310119_PlaylistManager.ACTION_SAVE).putExtra(Audio310119_PlaylistManager.EXTRA_FILENAME, ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		// The same playlist saves once the name is valid, so only the name caused the failure at
		// 133.
		send(intent(Audio310119_PlaylistManager.ACTION_SAVE));
		assertEquals(PlaylistStatus.SAVED, status());
	}

	@Test
	public void expandingWithoutAPlaylistOrItsArraysIsAnError() {
		// Expanding needs a playlist to expand into, even when all four arrays are named.
		Audio310119_PlaylistManager.setCurrentPlaylist(null);
		send(expand());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
		Audio310119_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist());
		// A playlist without the arrays is just as much an error.
		send(intent(Audio310119_PlaylistManager.ACTION_EXPAND));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
	}

	@Test
	public void cancelBeforeALoadOrExpandCancelsIt() {
		saveExpandedPlaylist();
		// The cancel is delivered ahead of the load in the same batch, so the load stops before
		// reading the file.
		send(new Intent(Audio310119_PlaylistManager.ACTION_CANCEL), load(0));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		// Broadcasts are counted so the next check can prove the expand sends exactly one, and no
		// save broadcast follows it.
		int sent = shadowOf(app).getBroadcastIntents().size();
		// No new cancel is sent, yet the expand ends as CANCELLED_EXPANDING, so the earlier cancel
		// still applies here.
		send(expand());
		assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
	}

	@Test
	public void cancelWhileALoadIsQueuedCancelsIt() {
		saveExpandedPlaylist();
		// The manager works on a background looper with its own name; pausing it holds the load in
		// its queue.
		Looper worker = Host.backgroundLooper("Audio310119_PlaylistManager");
		shadowOf(worker).pause();
		// Start ids 2 and 3 follow the id 1 used by send inside saveExpandedPlaylist.
		manager.onStartCommand(load(0), 0, 2);
		manager.onStartCommand(new Intent(Audio310119_PlaylistManager.ACTION_CANCEL), 0, 3);
		// Once the looper runs again, the queued load finds the cancel that arrived after it.
		shadowOf(worker).unPause();
		Host.idle();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
	}

	@Test
	public void theStatusQueriesReadThePersistedStatus() {
		// Raw status names are written under the "STATUS" key that readStatus reads, so the
		// queries are tested without running the service.
		String[] names = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
		// Each row holds isLoading, isExpanding and isSaving. EXPANDING answers true to all three,
		// SAVING only to isSaving, and SAVED to none.
		boolean[][] answers = {{true, false, false}, {true, true, true}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < names.length; i++) {
			app.getSharedPreferences(Audio310119_PlaylistManager.PREFS_NAME, 0).edit().putString("STATUS", names[i]).commit();
			assertEquals(answers[i][0], Audio310119_PlaylistManager.isLoading(app));
			assertEquals(answers[i][1], Audio310119_PlaylistManager.isExpanding(app));
			assertEquals(answers[i][2], Audio310119_PlaylistManager.isSaving(app));
		}
	}

	@Test
	public void aPlaylistRoundTripsThroughItsFile() throws IOException {
		Playlist playlist = PlaylistTest.playlist("a.mp3", "b.mp3", "c.mp3");
		playlist.title = "Title";
		playlist.folder = "music";
		playlist.activityClassName = "Screen";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Fills shuffleOrder, so the round trip also covers a non-empty order.
		playlist.reshuffle();
		playlist.setCurrentIndex(2);
		playlist.expandedTime = 1234;
		playlist.getItem(1).artist = "Artist";
		playlist.getItem(1).year = "2001";
		// The file is written with PlaylistFile's own binary writer, not through the manager.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
			new Playlist.PlaylistFile(playlist).write(out);
		}
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, FILE);
		Playlist loaded = new Playlist(file, app);

		// The timestamp is set when the file is written, so it must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
		assertEquals(playlist.id, loaded.id);
		assertEquals("Title", loaded.title);
		// author is never set on this playlist, so it must come back as null.
		assertNull(loaded.author);
		assertEquals("music", loaded.folder);
		assertEquals("Screen", loaded.activityClassName);
		assertEquals(playlist.refreshType, loaded.refreshType);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(1234, loaded.expandedTime);
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		// Rows 0 and 1 differ in file name and in the artist and year set on row 1, so they must
		// not compare equal after loading.
		assertFalse(loaded.getItem(0).equals(loaded.getItem(1)));
	}
}
