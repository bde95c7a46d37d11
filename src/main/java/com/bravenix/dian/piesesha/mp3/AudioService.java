/*
 * Owns a single MediaPlayer at a time: each play of a track releases the old player, builds a new
 * one, sets its source and prepares it asynchronously, and onPrepared starts playback. Every state
 * change goes through setState, which copies it into the playlist and broadcasts it together with
 * the current item. Track moves come from three sources: the PREVIOUS and NEXT actions, the end of
 * a track, and cache broadcasts for its playlist's tracks. A failure to open or play a track stops
 * playback and broadcasts ERROR with a message naming the track.
 */
package com.bravenix.dian.piesesha.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that setPlaylist hands over through a MediaPlayer. Screens bind
 * it with the START action and send it the other actions with startService; it tells them what it
 * does with the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
 * broadcasts. At the end of a track it moves on by the playlist's repeat and shuffle modes. A track
 * of its playlist that the audio cache downloaded, or has, with AUTOPLAY is played from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from setting a source until onPrepared; Playing and Paused mean a player
	 * holds a prepared track; Stopped means none.
	 */
	enum State {
		Preparing,
		Playing,
		Paused,
		Stopped
	}

	public static final String ACTION_START = "com.bravenix.dian.piesesha.mp3.audio.action.START";
	public static final String ACTION_PLAY = "com.bravenix.dian.piesesha.mp3.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.bravenix.dian.piesesha.mp3.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.bravenix.dian.piesesha.mp3.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.bravenix.dian.piesesha.mp3.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.bravenix.dian.piesesha.mp3.audio.action.NEXT";

	public static final String EXTRA_TRACK_INDEX = "com.bravenix.dian.piesesha.mp3.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.bravenix.dian.piesesha.mp3.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.bravenix.dian.piesesha.mp3.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.bravenix.dian.piesesha.mp3.extra.CURRENT_ITEM";
	public static final String EXTRA_SEEK_POSITION = "com.bravenix.dian.piesesha.mp3.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.bravenix.dian.piesesha.mp3.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE";

	public static final String BROADCAST_STATE_CHANGED = "com.bravenix.dian.piesesha.mp3.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.bravenix.dian.piesesha.mp3.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.bravenix.dian.piesesha.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.bravenix.dian.piesesha.mp3.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.broadcast.ERROR";

	/** Where the next track starts, in milliseconds. */
	int startPosition;
	private boolean resumeOnStart;
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/**
	 * Copied from PLAY intents and put on every broadcast, so receivers can tell which player sent
	 * it.
	 */
	private int playerType;

	/** Plays a track of this playlist that the cache reports with AUTOPLAY from its file. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the download and the already-in-cache broadcasts are handled the same way; only
			// those asking for autoplay move playback.
			String from = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
			if (from == null || !intent.getBooleanExtra(FileDownloader.EXTRA_AUTOPLAY, false)) {
				return;
			}
			// The URI must match a track exactly, with no normalising; the first match becomes the
			// current index and plays from the cached file path.
			for (int i = 0; playlist != null && i < playlist.size(); i++) {
				if (from.equals(playlist.getItem(i).uri)) {
					playlist.setCurrentIndex(i);
					playCurrentItem(intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
					return;
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Only these two cache actions are received; the default category is added because the
		// cache broadcasts carry it.
		IntentFilter filter = new IntentFilter("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		AudioCacheService.registerAppReceiver(this, cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Screens call the service's methods through this binder, for example setPlaylist before
		// sending PLAY.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is possible when the system restarts the service; it does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// A missing index gives -1, which play passes to isValidIndex.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// The playlist decides whether there is a previous track; when there is none nothing
			// changes.
			if (playlist != null && playlist.moveToPrevious()) {
				playCurrentItem();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveToNext(Playlist.Advance.MANUAL)) {
				playCurrentItem();
			}
		} else if (ACTION_START.equals(action) && resumeOnStart && state == State.Paused) {
			resume();
		}
		// The system will not recreate the service with no pending intents after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		super.onDestroy();
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a START intent resumes a paused track. */
	void setResumeOnStart(boolean resumeOnStart) {
		this.resumeOnStart = resumeOnStart;
	}

	State getState() {
		return state;
	}

	boolean isPlaying() {
		return state == State.Playing;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isStopped() {
		return state == State.Stopped;
	}

	/** A track is loaded: playing or paused. */
	boolean isPrepared() {
		// Preparing is excluded, so getDuration and getCurrentPosition never ask a player whose
		// track is not yet prepared.
		return player != null && (state == State.Playing || state == State.Paused);
	}

	boolean isStreaming() {
		// False when a track is prepared but the item is not a live stream.
		return player != null && currentItem != null && currentItem.trackType.isStream();
	}

	/** The track's length in milliseconds, -1 when no track is prepared. */
	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The playing position in milliseconds, -1 when no track is prepared. */
	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The track last played, null before the first. */
	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getNowPlayingText() {
		// Empty before any track, so messages can still be formatted.
		return currentItem != null ? currentItem.title : "";
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, defaults are reported and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// Receivers get the requested position in milliseconds, not the one the player
			// reaches.
			sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	/** Plays the playlist's track at the index, or resumes it when it is the paused one. */
	private void play(int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// isSame compares the trimmed URIs without a trailing slash, ignoring case, so choosing
		// the paused track again resumes it from where it stopped rather than restarting it.
		if (state == State.Paused && AudioItem.isSame(currentItem, playlist.getItem(trackIndex))) {
			playlist.setCurrentIndex(trackIndex);
			resume();
		} else {
			playlist.setCurrentIndex(trackIndex);
			playCurrentItem();
		}
	}

	private void playCurrentItem() {
		playCurrentItem(null);
	}

	/** Plays the playlist's current item, from the file at the path when one is given. */
	private void playCurrentItem(String filePath) {
		// Releasing first means only one player exists and callbacks from the old track cannot
		// arrive.
		releasePlayer();
		// Needs a playlist; every caller either checks it or has just matched a track in it.
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (filePath != null) {
				// A cached file path takes precedence over the item's own source.
				player.setDataSource(filePath);
			} else if (currentItem.isAsset()) {
				AssetFileDescriptor file = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				// The player keeps its own hold on the source, so the asset file can be closed
				// once the call returns.
				file.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparing is broadcast before TRACK_CHANGED and the title, so receivers see the new
			// item in the state broadcast first.
			setState(State.Preparing);
			sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
			sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
					.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			// The prepare is asynchronous: playback starts later in onPrepared, or onError reports
			// the failure.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure setting the source stops playback and sends ERROR naming the track.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// startPosition is not cleared here, so every track prepared while it is above zero starts
		// there.
		if (startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		resume();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist applies its repeat and shuffle modes; false means playback ends and the
		// service stops.
		if (playlist != null && playlist.moveToNext(Playlist.Advance.AUTOMATIC)) {
			playCurrentItem();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void resume() {
		// Called only with a prepared player: from onPrepared, or on a paused track.
		player.start();
		setState(State.Playing);
	}

	private void pause() {
		// Pausing during Preparing or Stopped is ignored, so no player call happens in the wrong
		// state.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		// Released before the state is sent, so receivers that query isPrepared already see no
		// track.
		releasePlayer();
		setState(State.Stopped);
	}

	/** Stops and reports that the current track cannot be played. */
	private void fail() {
		stop();
		// The message uses the current item's title, which may be empty before the first track.
		sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
				getString(R.string.unable_to_open_track, getNowPlayingText())));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// Keeps the playlist's copy of the state the same as the service's.
			playlist.playerState = newState;
		}
		sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast of this service carries the default category and the player type.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		return intent;
	}
}
