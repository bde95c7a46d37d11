/*
 * Checks a track row's context menu, the track info dialog, the fetch behind it, and sharing. The
 * dialog is filled from an asset's tags, from a stream server's seven-field status page, or from
 * the item's own title and description. The callback classes are also driven directly. host.select
 * with item 6 opens the info for a row and item 4 shares it. Dialog id 3 is the one held while the
 * info is fetched, and id 2 is the info dialog itself.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A row's context menu, the track info dialog and sharing. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private Host host;
	private Audio310119 activity;

	@Before
	public void start() {
		host = new Host();
		activity = host.start();
	}

	/**
	 * Asserts that the latest dialog is still showing before looking up the view, so a closed
	 * dialog fails the test instead of giving stale text.
	 */
	private View infoView(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	private String info(int id) {
		// The id both finds the view inside the dialog and is passed to Host.text to read it.
		return Host.text(infoView(id), id);
	}

	private void useStream(String uri) {
		// Row 1 becomes a stream titled "Radio" with the description "Live radio"; the stream
		// tests read these back.
		host.audioService.getPlaylist().items.set(1, new AudioItem(uri, "Radio", "Live radio", AudioItem.TrackType.STREAM));
	}

	private String shared() {
		// The next started activity must be a send intent; its text is what was shared.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aLongPressOffersTheRowsActions() {
		Host.rows(activity)[0].performLongClick();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Five actions are offered, with track info first.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Track info", list.getAdapter().getItem(0).toString());
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		// Maps asset file descriptors to a data source named by their offset, so the metadata
		// registered for track1.mp3 matches what the retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = activity.getAssets().openFd("track1.mp3");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		host.select(activity, 6, 0);
		// Once the info is shown, the fetch dialog is gone.
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Morning Walk", info(R.id.title_text));
		assertEquals("Sample Artist", info(R.id.artist_text));
		assertEquals("2019", info(R.id.year_text));
		// There is no album tag and the track is not a stream, so these sections stay hidden.
		assertEquals(View.GONE, infoView(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, infoView(R.id.shoutcast_text).getVisibility());
		assertEquals("A quiet sample track to start with.", info(R.id.description_text));

		host.controller.recreate();
		activity = host.controller.get();
		Host.idle();
		// The host keeps shown dialogs itself rather than as managed dialogs, so the platform's
		// restore of the managed info dialog is done here.
		assertTrue(activity.showingTrackInfo);
		activity.showDialog(Audio310119.DIALOG_TRACK_INFO);
		// The restored dialog belongs to the new activity, not the destroyed one.
		assertSame(activity, ShadowDialog.getLatestDialog().getOwnerActivity());
		assertEquals("Sample Artist", info(R.id.artist_text));
	}

	@Test
	public void trackInfoShowsAStreamsServerData() throws Exception {
		// The page holds seven comma-separated fields. The assertions map 12 to listeners, 40 to
		// peak, 100 to maximum, 9 to unique and 128 to bitrate, and the rest, "Band - Song, Live",
		// becomes the song title with its comma kept.
		HttpServer server = Host.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>");
		try {
			// Only /7.html is served, so the status is fetched from that path on the stream's
			// server, not from /stream.
			useStream(Host.url(server, "/stream"));
			host.select(activity, 6, 1);
		} finally {
			// The server is stopped even if the selection throws; the fetch has finished by then,
			// since the assertions follow.
			server.stop(0);
		}
		assertEquals("Radio\n\nBand - Song, Live", info(R.id.title_text));
		assertEquals("The server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				info(R.id.shoutcast_text));
		assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());
	}

	@Test
	public void aStatusPageThatIsNotSevenFieldsGivesThePlainInfo() throws Exception {
		// Three fields are not enough, so the dialog falls back to the item's own title and
		// description.
		HttpServer server = Host.serve("/7.html", "text/html", "<html><body>12,1,40</body></html>");
		try {
			useStream(Host.url(server, "/"));
			host.select(activity, 6, 1);
		} finally {
			server.stop(0);
		}
		assertEquals("Radio", info(R.id.title_text));
		assertEquals(View.GONE, infoView(R.id.shoutcast_heading).getVisibility());
		assertEquals("Live radio", info(R.id.description_text));
	}

	@Test
	public void cancellingTheProgressStopsTheFetch() {
		List<Runnable> fetches = new ArrayList<Runnable>();
		// The fetch is collected instead of run, so the dialog can be cancelled while the fetch is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		activity.onContextItemSelected(Host.rowItem(6, 0));
		shadowOf(activity).getDialogById(3).cancel();
		Host.idle();
		// The held fetch runs after the cancel and must not show the info, set the flag or keep
		// the task.
		fetches.forEach(Runnable::run);
		Host.idle();
		assertNull(shadowOf(activity).getDialogById(2));
		assertFalse(activity.showingTrackInfo);
		assertNull(activity.infoTask);
	}

	@Test
	public void aMissingAssetGivesThePlainInfoAndNoItemAToast() {
		// The missing asset has no tags to read, so the plain title and description are shown.
		host.audioService.getPlaylist().items.set(2, new AudioItem("missing.mp3", "Missing", "Gone", AudioItem.TrackType.ASSET));
		host.select(activity, 6, 2);
		assertEquals("Missing", info(R.id.title_text));
		assertEquals("Gone", info(R.id.description_text));

		// With no pending item, showing the fetch dialog again has no track to fetch for and ends
		// in a toast.
		activity.pendingItem = null;
		activity.removeDialog(Audio310119.DIALOG_GET_TRACK_INFO);
		activity.showDialog(Audio310119.DIALOG_GET_TRACK_INFO);
		Host.idle();
		assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePackagesCallbacksShowTheInfoOrTheError() {
		AudioItem item = host.audioService.getPlaylist().getItem(1);
		TrackInfo tags = new TrackInfo();
		tags.artist = "Tag Artist";
		// The tags supply the artist, while the title comes from the item, so both sources are
		// checked.
		new TrackInfoCallback(activity, item).onTrackInfo(tags);
		assertEquals("Tag Artist", info(R.id.artist_text));
		assertEquals("Evening Rain", info(R.id.title_text));

		// The fallback shows the item without tags, so the artist row is hidden.
		new FallbackTrackInfoTask(activity, item).run();
		assertEquals(View.GONE, infoView(R.id.artist_text).getVisibility());

		new TrackInfoErrorTask(activity).run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

		PlaylistLoadCallback playlist = new PlaylistLoadCallback(activity, item);
		// An error code of 0 keeps no HTML, while -3 keeps the page in lastHtml.
		playlist.onPlaylistError("<html>bad</html>", 0);
		assertNull(activity.lastHtml);
		playlist.onPlaylistError("<html>bad</html>", -3);
		assertEquals("<html>bad</html>", activity.lastHtml);
	}

	@Test
	public void shareSendsWhatIsPlayingTheCurrentTrackOrTheTitle() {
		// Nothing plays yet, so the current track, row 0, is shared.
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Morning Walk", shared());
		Host.rows(activity)[2].performClick();
		host.runServices();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Night Drive", shared());
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.runServices();
		// With playback stopped and no current index, the share falls back to the screen's title.
		host.audioService.getPlaylist().setCurrentIndex(-1);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio", shared());
	}

	@Test
	public void aRowsShareDescribesItsTrack() {
		// The artist and year are set by hand, so the share text can be traced as "Song (A,
		// 1999)".
		AudioItem item = new AudioItem("song.mp3", "Song", "", AudioItem.TrackType.ASSET);
		item.artist = "A";
		item.year = "1999";
		host.audioService.getPlaylist().items.set(1, item);
		host.select(activity, 4, 1);
		assertEquals("Listening to Song (A, 1999)", shared());
	}
}
