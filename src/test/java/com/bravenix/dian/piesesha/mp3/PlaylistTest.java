/*
 * Checks how a Playlist matches another one by id and how it steps through its tracks under the
 * repeat and shuffle modes. The static helper playlist(files) builds playlists through
 * PlaylistExpander, and PlaylistManagerTest uses it too.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Each file name doubles as its title and its description, every type is "asset", and the id
	 * is always "id"; with no files the playlist is empty.
	 */
	static Playlist playlist(String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		expander.setTracks(files, files, files, types);
		return expander.build();
	}

	@Test
	public void matchesTheSameScreensPlaylistOnly() {
		// The two playlists differ in their tracks but share the id "id", so matches compares ids,
		// not tracks.
		Playlist a = playlist("a.mp3");
		Playlist b = playlist("b.mp3");
		assertTrue(a.matches(b));
		b.id = "other";
		assertFalse(a.matches(b));
		assertFalse(a.matches(null));
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
		Playlist playlist = playlist("a", "b");
		// Step by step, with the repeat mode as built: at index 0 there is no previous track, a
		// manual next reaches index 1, and an automatic next at the end fails and stays at 1.
		assertFalse(playlist.moveToPrevious());
		assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
		assertFalse(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With ONE_TRACK, an automatic next replays index 1, but a manual next at the end still
		// fails.
		assertTrue(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.moveToNext(Playlist.Advance.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS, next wraps from 1 to 0 and previous wraps back from 0 to 1.
		assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMovesInTheShuffleOrderOfAllTracks() {
		Playlist playlist = playlist("a", "b", "c", "d");
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.reshuffle();
		// Reshuffling gives a permutation of every index, with none missing or repeated.
		assertEquals(Set.of(0, 1, 2, 3), new HashSet<Integer>(playlist.shuffleOrder));
		// Fixes the order so the moves can be traced: track 1 is at position 1, so next goes to
		// position 2 (track 0), and two moves back reach position 0 (track 3), where previous
		// fails.
		playlist.shuffleOrder = new ArrayList<Integer>(List.of(3, 1, 0, 2));
		playlist.setCurrentIndex(1);
		assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertTrue(playlist.moveToPrevious());
		assertEquals(3, playlist.getCurrentIndex());
		assertFalse(playlist.moveToPrevious());
	}
}
