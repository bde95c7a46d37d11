/*
 * Starts the launcher screen through Host and checks what a first start shows: the toolbar title,
 * one row per entry of the titles array with the first row selected, play visible and pause
 * hidden, an empty time and track title, and a playlist saved to its file by the manager.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherScreenShowsTheTracksOfTheArraysAndTheControls() {
		Host host = new Host();
		Audio310119 activity = host.start();

		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		// The rows come from the playlist the manager expanded from the resource arrays, so their
		// titles match the array in order.
		View[] rows = Host.rows(activity);
		String[] titles = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			titles[i] = Host.text(rows[i], R.id.track_row_title);
		}
		assertArrayEquals(activity.getResources().getStringArray(R.array.Audio310119_track_titles), titles);
		assertEquals("A second sample track.", Host.text(rows[1], R.id.track_row_description));
		// The first track is current on a first start, even though nothing is playing yet.
		assertTrue(rows[0].isSelected());
		assertFalse(rows[1].isSelected());

		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		View screen = activity.getWindow().getDecorView();
		assertEquals("0:00", Host.text(screen, R.id.time_total));
		assertEquals("No track", Host.text(screen, R.id.track_title));
		// The playlist went LOAD, not found, EXPAND, and was saved.
		assertEquals(PlaylistStatus.SAVED, Audio310119_PlaylistManager.readStatus(activity));
		// The manager saves the expanded playlist under this file name in the app's files
		// directory.
		assertTrue(new File(activity.getFilesDir(), "Audio310119_playlist.json").exists());
	}
}
