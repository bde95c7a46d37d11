/*
 * Each test starts the screen through Host, then acts through views, menu items, row taps or the
 * seek bar listener. After each action, started services run so their intents reach the real
 * AudioService. wait advances the main looper's clock so timed updates and track ends happen. Host
 * makes every track 3000 ms long, so the total time shows "0:03" and a track ends after DURATION
 * plus a margin. Results are checked against the service state, the state broadcasts, the views
 * and the saved preferences.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen's controls through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private Audio310119 activity;
	private AudioService service;

	@Before
	public void start() {
		host = new Host();
		activity = host.start();
		service = host.audioService;
	}

	/**
	 * Each helper runs the started services after the action, so the service has handled the
	 * intent before anything is asserted.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		host.runServices();
	}

	private void tapRow(int row) {
		Host.rows(activity)[row].performClick();
		host.runServices();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.runServices();
	}

	private String text(int id) {
		return Host.text(activity.getWindow().getDecorView(), id);
	}

	/**
	 * The state names are collected in the order they were broadcast, which lets a test check
	 * whole sequences.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	/**
	 * Only the main looper's clock moves, running the callbacks that fall due in that span.
	 */
	private static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void tapOnARowPlaysItsTrack() {
		tapRow(1);

		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(AudioService.State.Playing, service.getState());
		// Row 1 of the default list is "Evening Rain", and row 0 is "Morning Walk".
		assertEquals("Evening Rain", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(Host.DURATION, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:03", text(R.id.time_total));
		assertEquals("Evening Rain", text(R.id.track_title));
		assertTrue(Host.rows(activity)[1].isSelected());
		wait(1000);
		// After one second of the 3000 ms track, the current time reads "0:01".
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void theReceiversTakeOnlyTheAppsOwnBroadcasts() {
		InterstitialHelperBase.registerStateReceiver(host.app);
		try {
			for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
				// Every receiver the app registered, including the interstitial one, must carry
				// RECEIVER_NOT_EXPORTED. The message names the failing receiver.
				assertEquals(receiver.broadcastReceiver.toString(), Context.RECEIVER_NOT_EXPORTED,
						receiver.flags & Context.RECEIVER_NOT_EXPORTED);
			}
		} finally {
			InterstitialHelperBase.unregisterStateReceiver(host.app);
		}
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		tapRow(0);
		click(R.id.pause);
		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		View time = activity.findViewById(R.id.time_current);
		wait(500);
		// While paused, the current time blinks: it is hidden at 500 ms and shown again at 1000
		// ms.
		assertEquals(View.INVISIBLE, time.getVisibility());
		wait(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		wait(500);
		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		assertEquals(View.VISIBLE, time.getVisibility());
		// Once playing again, the time stays shown across two seconds, so the blinking has
		// stopped.
		wait(2000);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void stopFromTheMenuResetsTheSeekBarAndTime() {
		tapRow(0);
		wait(1000);
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void prevAndNextMoveTheListWhenTheServiceHoldsAnotherPlaylist() {
		Playlist other = PlaylistTest.playlist("other.mp3");
		// The service holds a playlist with another id, so next and prev only move the screen's
		// selection. The service stays Stopped and its own index stays 0.
		other.id = "other";
		service.setPlaylist(other);
		click(R.id.next);
		assertTrue(Host.rows(activity)[1].isSelected());
		click(R.id.prev);
		assertTrue(Host.rows(activity)[0].isSelected());
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(0, other.getCurrentIndex());
	}

	@Test
	public void prevAndNextGoThroughTheServiceWhileItPlays() {
		tapRow(0);
		click(R.id.next);
		assertEquals("Evening Rain", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Evening Rain", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Morning Walk", service.getCurrentItem().title);
	}

	@Test
	public void theEndOfATrackPlaysTheNextOne() {
		tapRow(0);
		wait(Host.DURATION + 100);
		// The track's completion starts a service intent, which runServices delivers so the next
		// track begins.
		host.runServices();
		assertEquals("Evening Rain", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
		assertTrue(Host.rows(activity)[1].isSelected());
	}

	@Test
	public void theEndOfATrackMovesOnByTheRepeatMode() {
		// Row 2 is the last track, so with repeat off its end stops playback.
		tapRow(2);
		wait(Host.DURATION + 100);
		assertEquals(AudioService.State.Stopped, service.getState());

		menu(R.id.repeat_mode_single);
		tapRow(1);
		wait(Host.DURATION + 100);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// With single repeat, row 1 plays again, which gives the second Preparing and Playing pair
		// after the first tap's pair.
		assertEquals(List.of("Preparing", "Playing", "Stopped", "Preparing", "Playing", "Preparing", "Playing"), states());

		menu(R.id.repeat_mode_all);
		tapRow(2);
		wait(Host.DURATION + 100);
		// With repeat all, the end of the last row wraps to row 0.
		assertEquals("Morning Walk", service.getCurrentItem().title);
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void theEndOfATrackFollowsTheShuffleOrder() {
		click(R.id.indicator_shuffle);
		// The shuffle order is replaced by 2, 0, 1, so the sequence is fixed. It plays row 2, then
		// "Morning Walk", then "Evening Rain", and stops when the order runs out.
		service.getPlaylist().shuffleOrder = new ArrayList<Integer>(List.of(2, 0, 1));
		tapRow(2);
		wait(Host.DURATION + 100);
		assertEquals("Morning Walk", service.getCurrentItem().title);
		wait(Host.DURATION + 100);
		assertEquals("Evening Rain", service.getCurrentItem().title);
		wait(Host.DURATION + 100);
		assertEquals(AudioService.State.Stopped, service.getState());
	}

	@Test
	public void draggingTheSeekBarSeeksTheService() {
		tapRow(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calling onProgressChanged with fromUser true stands in for a drag. 2000 ms shows as
		// "0:02".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.runServices();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleButtonTogglesSavesAndHandsTheOrderToTheService() {
		tapRow(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(3, service.getPlaylist().shuffleOrder.size());
		// The shuffle toggle saves its mode under PLAYLIST_MODE in the screen's preferences.
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.bravenix.dian.piesesha.mp3.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void repeatButtonCyclesTheModesAndAppliesThem() {
		tapRow(0);
		// Starting from off, each tap moves to the next mode in this cycle and shows the matching
		// toast.
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.bravenix.dian.piesesha.mp3.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		// Nothing has played since start, so the screen has no current track to go to.
		menu(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() {
		Playlist playlist = service.getPlaylist();
		// Row 2 is replaced by an asset that does not exist. The service ends Stopped, and the
		// title shows the error instead of the track name.
		playlist.items.set(2, new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET));
		tapRow(2);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Unable to play Missing", text(R.id.track_title));
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}
}
