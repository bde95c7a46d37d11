/*
 * Checks the playlist manager as the Audio310119 screen drives it. The screen is started through
 * Host, and the tests look at the refresh item's progress view, the manager actions the screen
 * starts on a restart, and what survives a new start or a recreation. managerActions drains the
 * started-service queue, recording the manager's actions and running each service as it goes, so a
 * test sees the whole chain of load, expand and save.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager as the screen uses it: start, refresh, restart and recreation. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
	private Host host;
	private Audio310119 activity;

	@Before
	public void start() {
		// A fresh Host and screen for every test; tests that need a second start build another
		// Host.
		host = new Host();
		activity = host.start();
	}

	private MenuItem refreshItem() {
		// The refresh item is looked up through the toolbar's menu. Its action view is non-null
		// only while progress is shown.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** The actions of the manager intents that the screen has started since the last call. */
	private List<String> managerActions() {
		List<String> actions = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(host.app).peekNextStartedService()) != null) {
			// Only intents aimed at the manager class are recorded, but each peeked intent is
			// still run by runServicesOnce before the next is peeked.
			if (intent.getComponent().getClassName().equals(Audio310119_PlaylistManager.class.getName())) {
				// Kept as the part after the last dot, for example "EXPAND".
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			host.runServicesOnce();
		}
		return actions;
	}

	private void setStatus(PlaylistStatus status) {
		// Writes the status under the same "STATUS" key that readStatus reads, so the screen sees
		// it as persisted by the manager.
		host.app.getSharedPreferences(Audio310119_PlaylistManager.PREFS_NAME, 0).edit()
				.putString("STATUS", status.name()).commit();
	}

	@Test
	public void refreshShowsProgressUntilTheListIsExpanded() {
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The progress is shown as soon as the item is clicked, before the manager has run.
		assertNotNull(refreshItem().getActionView());
		// Running the expand and its save also delivers the broadcast that removes the progress,
		// checked at 359.
		assertEquals(List.of("EXPAND"), managerActions());
		assertNull(refreshItem().getActionView());
		assertEquals(3, Host.rows(activity).length);
		assertEquals(PlaylistStatus.SAVED, Audio310119_PlaylistManager.readStatus(activity));
	}

	@Test
	public void anExpandErrorRemovesTheProgress() {
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Dropping the started expand means only the error broadcast sent next can remove the
		// progress.
		shadowOf(host.app).clearStartedServices();
		host.app.sendBroadcast(new Intent(Audio310119_PlaylistManager.BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(Audio310119_PlaylistManager.EXTRA_STATUS, PlaylistStatus.ERROR_EXPANDING.name()));
		Host.idle();
		assertNull(refreshItem().getActionView());
	}

	@Test
	public void anExpansionUnderWayShowsTheProgressOnceTheMenuIsThere() {
		// The status is persisted before the new screen starts, so the progress must come from
		// reading it once the menu exists.
		setStatus(PlaylistStatus.EXPANDING);
		activity = new Host().start();
		assertNotNull(refreshItem().getActionView());
	}

	@Test
	public void aLaterStartLoadsTheSavedPlaylistWithTheSavedModes() {
		host.controller.pause().stop().destroy();
		// Runs the work the first screen left queued, so the playlist is saved before the second
		// start.
		host.runServices();
		// The repeat and shuffle modes live in a separate preferences file; the second start
		// applies them to the loaded playlist.
		activity.getSharedPreferences("com.bravenix.dian.piesesha.mp3.AudioActivity", 0).edit()
				.putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
		Host second = new Host();
		activity = second.start();
		assertEquals(PlaylistStatus.SAVED, Audio310119_PlaylistManager.readStatus(activity));
		Playlist playlist = second.audioService.getPlaylist();
		// The audio service plays the same object the manager loaded, not a copy.
		assertSame(Audio310119_PlaylistManager.getCurrentPlaylist(), playlist);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(3, Host.rows(activity).length);
	}

	@Test
	public void aRestartReloadsASavedPlaylistAndExpandsAnExpandedOne() {
		host.controller.pause().stop();
		host.runServices();
		host.controller.restart();
		// A restart with a SAVED status starts a load and then a save.
		assertEquals(List.of("LOAD", "SAVE"), managerActions());
		host.controller.resume().pause().stop();
		host.runServices();
		// With EXPANDED as the status, the next restart expands instead.
		setStatus(PlaylistStatus.EXPANDED);
		host.controller.restart();
		assertEquals(List.of("EXPAND"), managerActions());
	}

	@Test
	public void theNewPlaylistKeepsThePlayingTrack() {
		// Plays row 2 so the refresh has a playing track to carry over.
		Host.rows(activity)[2].performClick();
		host.runServices();
		Playlist before = host.audioService.getPlaylist();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		host.runServices();
		Playlist after = host.audioService.getPlaylist();
		// The refresh replaces the playlist object, yet the index, the Playing state and the row
		// selection move across to it.
		assertTrue(after != before);
		assertEquals(2, after.getCurrentIndex());
		assertEquals(AudioService.State.Playing, after.playerState);
		assertTrue(Host.rows(activity)[2].isSelected());
	}

	@Test
	public void recreationRestoresTheStatusTextAndTheRefreshItem() {
		// The missing asset makes the click at 427 fail to play, which sets the status text
		// checked after recreation.
		host.audioService.getPlaylist().items.set(0, new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET));
		Host.rows(activity)[0].performClick();
		host.runServices();
		host.controller.recreate();
		activity = host.controller.get();
		host.runServices();
		assertEquals("Unable to play Missing", Host.text(activity.getWindow().getDecorView(), R.id.track_title));
		// After recreation the refresh item exists again in the new toolbar menu.
		assertNotNull(refreshItem());
	}
}
