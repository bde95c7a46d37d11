package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist playlist(String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		String[] types = new String[files.length];
		Arrays.fill(types, "asset");
		expander.setTracks(files, files, files, types);
		return expander.build();
	}

	@Test
	public void builtFromTheArraysWithTheFirstTrackCurrent() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		expander.setTracks(resources.getStringArray(R.array.Audio310119_track_files),
				resources.getStringArray(R.array.Audio310119_track_titles),
				resources.getStringArray(R.array.Audio310119_track_descriptions),
				new String[] {"asset", "url", "STREAM"});
		Playlist playlist = expander.build();

		assertEquals(3, playlist.size());
		assertEquals(0, playlist.getCurrentIndex());
		AudioItem first = playlist.getItem(0);
		assertEquals("track1.mp3", first.uri);
		assertEquals("Morning Walk", first.title);
		assertEquals("A quiet sample track to start with.", first.description);
		assertTrue(first.isAsset());
		assertFalse(playlist.getItem(1).isAsset());
		assertTrue(playlist.getItem(2).trackType.isStream());
		assertNull(playlist.getItem(3));
		assertEquals(-1, playlist().getCurrentIndex());
	}

	@Test
	public void theAdaptersCurrentRowIsSelected() {
		Playlist playlist = playlist("a.mp3", "b.mp3");
		playlist.setCurrentIndex(1);
		Context context = RuntimeEnvironment.getApplication();
		TrackListAdapter adapter = new TrackListAdapter(context, position -> { }, (menu, position) -> { }, playlist);
		TrackListAdapter.TrackViewHolder row = adapter.createViewHolder(new FrameLayout(context), 0);
		adapter.bindViewHolder(row, 0);
		assertFalse(row.itemView.isSelected());
		adapter.bindViewHolder(row, 1);
		assertTrue(row.itemView.isSelected());
		assertEquals("b.mp3", row.title.getText().toString());
	}

	@Test
	public void theAppsPlaylistIsExpandable() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void matchesTheSameScreensPlaylistOnly() {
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
		assertFalse(playlist.moveToPrevious());
		assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
		assertFalse(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.moveToNext(Playlist.Advance.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.moveToNext(Playlist.Advance.MANUAL));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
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
		assertEquals(Set.of(0, 1, 2, 3), new HashSet<Integer>(playlist.shuffleOrder));
		playlist.shuffleOrder = new ArrayList<Integer>(List.of(3, 1, 0, 2));
		playlist.setCurrentIndex(1);
		assertTrue(playlist.moveToNext(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertTrue(playlist.moveToPrevious());
		assertEquals(3, playlist.getCurrentIndex());
		assertFalse(playlist.moveToPrevious());
	}

	@Test
	public void timesAreMinutesAndSeconds() {
		assertEquals("0:00", TimeFormat.format(999));
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("75:00", TimeFormat.format(4500000));
	}
}
