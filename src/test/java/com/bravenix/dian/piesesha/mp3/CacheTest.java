/*
 * Each test works on the cache service instance that Host binds to the screen, so direct calls and
 * screen-driven actions change the same cache map. A local HTTP server answers two paths: one with
 * an audio type and one with an HTML type. Downloads, deletes, saves and loads mostly run through
 * services the cache starts, so host.runServices or Host.idle must run before their results can be
 * checked. Outcomes are judged by status, files on disk and the suffixes of the cache broadcasts,
 * in the order they were sent.
 */
package com.bravenix.dian.piesesha.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bravenix.dian.piesesha.mp3.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its downloader, deleter, saver and loader, and the screen's link to it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private Host host;
	private AudioCacheService cache;
	private HttpServer server;
	private String song;

	@Before
	public void start() throws Exception {
		host = new Host();
		// This is the same instance Host binds for the screen, so tests that start the activity
		// see what earlier calls put in it.
		cache = host.cacheService;
		// The arguments come in triples of path, content type and body. The server binds port 0 to
		// get a free port, which is why the song URL is built from its real address.
		server = Host.serve("/song.mp3", "audio/mpeg", "ID3 song", "/page", "text/html; charset=utf-8", "<html/>");
		song = Host.url(server, "/song.mp3");
	}

	@After
	public void stop() {
		// A delay of zero stops the server at once, so each test's port is released before the
		// next one starts.
		server.stop(0);
	}

	/** The AudioCache broadcasts sent so far, by the last part of their action. */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (intent.getAction().contains(".AudioCache.broadcast.")) {
				// Only the text after the last dot is kept. For example, an action ending in
				// ".AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED", and player broadcasts
				// are left out.
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
	}

	@Test
	public void downloadsIntoTheCacheAndReusesTheFile() throws Exception {
		// download returns true when it accepts the request. The FileDownloader it starts only
		// runs, and writes the file, during runServices.
		assertTrue(cache.download(song, false, false));
		host.runServices();
		File file = new File(cache.getFilePath(song));
		assertEquals("ID3 song", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
		assertTrue(cache.isCached(song));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(song));
		// The exact list pins both the count and the order, so any extra or reordered cache
		// broadcast fails here.
		assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts());
		// The generated name depends on the whole URL, query included, so two URLs that differ
		// only by "?2" get different files.
		assertNotEquals(cache.generateFileName(song), cache.generateFileName(song + "?2"));

		// With the file present, a second download only broadcasts ALREADY_IN_CACHE and starts no
		// service. Once the file is deleted, FileDownloader is started again, which shows the
		// check looks at the disk and not just the entry.
		assertTrue(cache.download(song, false, false));
		assertEquals("ALREADY_IN_CACHE", broadcasts().get(broadcasts().size() - 1));
		assertNull(shadowOf(host.app).peekNextStartedService());
		file.delete();
		assertTrue(cache.download(song, false, false));
		assertEquals(FileDownloader.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refusesHtmlAndFollowsTheNetworkPolicy() {
		String page = Host.url(server, "/page");
		// The HTML page is refused after the download starts. The status becomes ERROR, and the
		// last broadcast carries a message naming the type and the URL as its FILE extra, with no
		// file left behind.
		cache.download(page, false, false);
		host.runServices();
		assertEquals(CacheStatus.ERROR, cache.getStatus(page));
		Intent error = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
		assertTrue(error.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(page, error.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILE"));
		assertFalse(new File(cache.getFilePath(page)).exists());

		// NetworkPolicy.allowed is a static field, so it is put back in finally even if an
		// assertion fails. While it is false, download returns false and adds no entry.
		NetworkPolicy.allowed = false;
		try {
			assertFalse(cache.download(song, false, false));
			assertFalse(cache.contains(song));
		} finally {
			NetworkPolicy.allowed = true;
		}
	}

	@Test
	public void aCancelledDownloadEndsCancelled() {
		cache.download(song, false, false);
		// The start intent is taken off the queue here, so the test can deliver it by hand instead
		// of through runServices.
		Intent download = shadowOf(host.app).getNextStartedService();
		FileDownloader downloader = org.robolectric.Robolectric.buildService(FileDownloader.class).create().get();
		Looper worker = Host.backgroundLooper("FileDownloader");
		// With the worker looper paused, the download job is queued but does not run. The cancel
		// therefore arrives before the job starts. backgroundLooper throws unless create has
		// started a thread named FileDownloader.
		shadowOf(worker).pause();
		downloader.onStartCommand(download, 0, 1);
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, song);
		downloader.onStartCommand(cancel, 0, 2);
		shadowOf(worker).unPause();
		Host.idle();
		// Once the worker runs, the job sees the cancel: the status ends CANCELLED and no partial
		// file remains.
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(song));
		assertFalse(new File(cache.getFilePath(song)).exists());

		// A cancel with nothing to cancel does not cancel the next download.
		downloader.onStartCommand(cancel, 0, 3);
		// Start ids 3 and 4 stand for fresh commands. Host.idle runs the worker before the main
		// looper, so the download completes within this one call.
		downloader.onStartCommand(download, 0, 4);
		Host.idle();
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(song));
	}

	@Test
	public void deletesTheDownloadedFileAndResetsAnEntryWhoseFileIsGone() {
		cache.download(song, false, false);
		host.runServices();
		File file = new File(cache.getFilePath(song));
		// deleteCachedFile returns true right away, but the file is only gone after Host.idle. The
		// entry is kept and reset to READY rather than removed.
		assertTrue(cache.deleteCachedFile(song));
		Host.idle();
		assertFalse(file.exists());
		assertFalse(cache.isCached(song));
		assertEquals(CacheStatus.READY, cache.getStatus(song));
		assertEquals("DELETED", broadcasts().get(broadcasts().size() - 1));

		// Marking the entry downloaded without a file still lets delete succeed and clear the
		// flag, and exactly one broadcast is sent for it.
		cache.setDownloaded(song, true);
		int sent = broadcasts().size();
		assertTrue(cache.deleteCachedFile(song));
		assertFalse(cache.isCached(song));
		assertEquals(sent + 1, broadcasts().size());

		// A delete that ends after the service is destroyed still deletes and tells.
		cache.download(song, true, false);
		host.runServices();
		assertTrue(cache.deleteCachedFile(song));
		// onDestroy runs between the delete request and the idle, so the queued deletion executes
		// after the service is torn down.
		cache.onDestroy();
		Host.idle();
		assertFalse(file.exists());
		assertEquals("DELETED", broadcasts().get(broadcasts().size() - 1));
	}

	@Test
	public void savesAndLoadsTheCacheMapKeepingTheListener() {
		cache.setFilePath(song, "/sdcard/song.mp3");
		cache.setProgressAndStatus(song, 40, CacheStatus.PAUSED);
		cache.saveCache("test_cache.dat");
		// saveCache writes through a started service, so the SAVED broadcast only appears after
		// runServices.
		host.runServices();
		assertTrue(broadcasts().contains("SAVED"));

		// A second service instance stands for a later start reading the same file.
		AudioCacheService other = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
		List<CacheStatus> told = new ArrayList<CacheStatus>();
		// The listener is set before the load and records every status change. QUEUED before the
		// load and STOPPED after it show the load keeps the listener.
		other.setListener((from, status) -> told.add(status));
		other.setStatus("earlier", CacheStatus.QUEUED);
		other.loadCache("test_cache.dat");
		host.runServices();
		assertEquals("test_cache.dat", other.loadedFileName);
		// The loaded map replaces the whole map, so "earlier" is gone. getFileName takes the last
		// path segment of "/sdcard/song.mp3", giving "song.mp3".
		assertFalse(other.contains("earlier"));
		assertEquals(CacheStatus.PAUSED, other.getStatus(song));
		assertEquals(40, other.getItem(song).progress);
		assertEquals("song.mp3", other.getFileName(song));
		other.setStatus(song, CacheStatus.STOPPED);
		assertEquals(List.of(CacheStatus.QUEUED, CacheStatus.STOPPED), told);
	}

	@Test
	public void aLaterSaveReplacesAnEarlierOneAndThePendingLoadFollows() {
		cache.setStatus(song, CacheStatus.READY);
		cache.saveCache("first.dat");
		cache.saveCache("second.dat");
		cache.loadCache("second.dat");
		// The load of the file being saved waits for the save.
		assertEquals(2, shadowOf(host.app).getAllStartedServices().size());
		host.runServices();
		// One STATUS_CHANGE comes from setStatus, then SAVED, then LOADED. Once the load has run,
		// loadedFileName is set and pendingFileName is cleared.
		assertEquals(List.of("STATUS_CHANGE", "SAVED", "LOADED"), broadcasts());
		assertEquals("second.dat", cache.loadedFileName);
		assertEquals("", cache.pendingFileName);
	}

	@Test
	public void theScreenLoadsItsCacheAndSyncsItWithTheFilesOnAStart() {
		AudioCacheMap saved = new AudioCacheMap();
		saved.setFilePath("track1.mp3", "/gone.mp3");
		saved.setDownloaded("track1.mp3", true);
		// The map is saved under the file name the screen loads, then emptied, so only the
		// screen's load at start can bring the entry back.
		cache.cache = saved;
		cache.saveCache("Audio310119_cache.dat");
		host.runServices();
		cache.cache = new AudioCacheMap();

		host.start();
		assertEquals("Audio310119_cache.dat", cache.loadedFileName);
		assertEquals("/gone.mp3", cache.getFilePath("track1.mp3"));
		// The saved path is kept, but the downloaded flag is dropped because "/gone.mp3" does not
		// exist on disk.
		assertFalse(cache.isCached("track1.mp3"));
	}

	@Test
	public void aFirstStartSavesTheCacheWhenTheServiceEnds() {
		host.start();
		cache.download(song, false, false);
		host.runServices();
		// Pausing and stopping the activity unbinds the screen. The save only happens once the
		// service's destroy has run.
		host.controller.pause().stop();
		// Android ends the cache service once the screen has unbound it.
		cache.onDestroy();
		host.runServices();

		Host next = new Host();
		// A new Host has fresh service objects, so isCached can only be true if the start loaded
		// the file written at destroy.
		next.start();
		assertTrue(next.cacheService.isCached(song));
	}

	@Test
	public void downloadAndPlayPlaysTheRowsTrackFromItsFile() {
		List<DataSource> played = new ArrayList<DataSource>();
		// The provider records every data source the player opens and gives each one the same
		// fixed duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
		});
		Audio310119 activity = host.start();
		host.audioService.getPlaylist().items.set(1, new AudioItem(song, "Song", "", AudioItem.TrackType.URL));
		// Group 11 on row 1 downloads the track and plays it. The last source opened must be the
		// cached file path, not the URL.
		host.select(activity, 11, 1);
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		assertEquals(song, host.audioService.getCurrentItem().uri);
		assertEquals(DataSource.toDataSource(cache.getFilePath(song)), played.get(played.size() - 1));
	}

	@Test
	public void theRowHandlersDriveTheCacheAndThePlayer() {
		Audio310119 activity = host.start();
		// Clearing the broadcasts from startup leaves only those sent by the row actions below.
		// The filter then drops the status and progress broadcasts.
		shadowOf(host.app).clearBroadcastIntents();
		Playlist playlist = host.audioService.getPlaylist();
		playlist.items.set(1, new AudioItem(song, "Song", "", AudioItem.TrackType.URL));
		host.select(activity, 12, 1);
		host.select(activity, 19, 1);
		assertEquals(List.of("DOWNLOADED", "DELETED"),
				broadcasts().stream().filter(action -> !action.equals("STATUS_CHANGE") && !action.equals("DOWNLOADING")).toList());

		// The status is set by hand so the row shows a running download. onContextItemSelected is
		// called directly instead of select, so the cancel intent stays queued to be inspected.
		cache.setStatus(song, CacheStatus.DOWNLOADING);
		activity.onContextItemSelected(Host.rowItem(13, 1));
		assertEquals(FileDownloader.ACTION_CANCEL, shadowOf(host.app).getNextStartedService().getAction());

		host.select(activity, 14, 0);
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		Host.idle();
		// Playback runs for a second so the position is past zero before group 18 brings it back
		// to 0.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		host.select(activity, 18, 0);
		assertEquals(0, host.audioService.getCurrentPosition());
		host.select(activity, 16, 0);
		assertEquals(AudioService.State.Paused, host.audioService.getState());
		host.select(activity, 15, 0);
		assertEquals(AudioService.State.Playing, host.audioService.getState());
		host.select(activity, 17, 0);
		assertEquals(AudioService.State.Stopped, host.audioService.getState());
	}

}
