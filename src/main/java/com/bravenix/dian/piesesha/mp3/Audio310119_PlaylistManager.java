package com.bravenix.dian.piesesha.mp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.bravenix.dian.piesesha.mp3.Playlist.PlaylistExpander;
import com.bravenix.dian.piesesha.mp3.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.bravenix.dian.piesesha.mp3.Playlist.PlaylistFile;
import com.bravenix.dian.piesesha.mp3.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one intent at a time on its worker thread. CANCEL
 * takes effect in onStartCommand so it can reach a job already running. Results go out as
 * broadcasts. Each status change is also persisted so callers can query it with readStatus after
 * the service stops.
 */
public class Audio310119_PlaylistManager extends IntentService
{
	/* The state of the PlaylistManager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/* The expander that handles the actual expansion functionality */
	private volatile PlaylistExpander playlistExpander;
	/* The PlaylistFile used to save the playlist to/load it from the app's internal storage
	 * space, located at context.getFilesDir()
	 */
	private volatile PlaylistFile playlistFile;
	/* The currently loaded Playlist */
	private static Playlist currentPlaylist;
	
	/* Flag indicating whether the PlaylistManager IntentService has been cancelled
	 * or not.
	 */
	private volatile boolean cancelled;
	
	/* The SharedPreferences name to store status memory in */
	public static final String PREFS_NAME = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager";
	
	/* Intent actions - the values of action when sending Intents to the PlaylistManager */
	// SAVE action - saves the current Playlist to disk
	public static final String ACTION_SAVE = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.SAVE";
	// LOAD action - Loads a playlist from disk
	public static final String ACTION_LOAD = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.LOAD";
	// EXPAND action - Expands the current Playlist from string array resources
	public static final String ACTION_EXPAND = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.EXPAND";
	// CANCEL - Cancels any pending action
	public static final String ACTION_CANCEL = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.CANCEL";
	
	/* Extras used in the Intents and broadcasts */
	// Status - For reporting statuses for error conditions
	public static final String EXTRA_STATUS = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.STATUS";
	// Filename - For transmitting filename information
	public static final String EXTRA_FILENAME = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILENAME";
	// Playlist ID - For transmitting the ID of the Playlist being expanded.
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.PLAYLIST_ID";
	// Options for loading and expanding
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Resource ids of the string arrays read by the EXPAND action
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID= "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/* Actions of the broadcasts sent by the PlaylistManager */
	// When the Playlist has been loaded, this Intent should be broadcast
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// When the Playlist has been fully expanded, this Intent should be broadcast
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// When the Playlist has been fully saved, this Intent should be broadcast
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// When a failure of some kind occurs, broadcast using this
	public static final String BROADCAST_ERROR = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.ERROR";
	// Something happened that prevented the Playlist from being loaded
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public Audio310119_PlaylistManager() 
	{
		// The name given to the worker thread.
		super("Audio310119_PlaylistManager");
	}

	/**
	 * @return the current loaded playlist - returns null if no playlist is currently loaded 
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Loads a playlist corresponding to the filename
	 * @param filename
	 * @return a playlist object, or null if the playlist is stale or any of the
	 *         exceptions or errors occur. Each of these is handled by setting a
	 *         corresponding status. Use the appropriate static method to query
	 *         for either currently executing status or errors.
	 */
	private Playlist loadPlaylist(String filename, long expire_time_millis) 
	{
		// Status outcomes are STALE, FRESH, NOT_FOUND and ERROR_LOADING. A cancelled or FAILED
		// load returns null; a cancelled one leaves the status unchanged.
		Playlist loaded_playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				long current_time = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || 
					playlistFile.state == PlaylistFileState.FAILED) {
					loaded_playlist = null;
					if (playlistFile.state == PlaylistFileState.FAILED) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long time_difference = current_time
							                - playlistFile.timestamp;
					// A max age of zero or less disables expiry. A timestamp in the future also
					// counts as stale. Example: a max age of one day and a file saved 25 hours ago
					// gives STALE.
					if (expire_time_millis > 0
							&& (time_difference < 0 || time_difference > expire_time_millis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded_playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded_playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) 
	{
		PlaylistStatus playlist_status = PlaylistStatus.UNKNOWN;
		SharedPreferences status_prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (status_prefs != null) {
			if (status_prefs.contains("STATUS")) {
				String status_string = status_prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				playlist_status = 
						PlaylistStatus.valueOf(status_string);
					
			}
		}
		return playlist_status;
	}

	/**
	 * sets the currently loaded playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	/**
	 * saves the Playlist to the app's internal file storage, if the playlist
	 * is not null and the filename is not null or empty
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			PlaylistFile file = playlistFile;
			try {
				if (file != null) {
					file.state = PlaylistFileState.SAVING;
					DataOutputStream stream = null;
					try {
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						file.write(stream);
						file.state = PlaylistFileState.DONE;
					} catch (IOException e) {
						file.state = PlaylistFileState.FAILED;
						// Rethrown so the outer catch skips SAVED and the success broadcast. An
						// exception from flush or close in the finally block lands there too.
						throw e;
					} finally {
						if (stream != null) {
							try {
								stream.flush();
							} finally {
								stream.close();
							}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast_intent);
				}
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * stores the status in SharedPreferences and updates the
	 * 'this.status' in memory private field
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) 
	{
		// The in-memory field is set first because broadcastError and the not-loaded broadcast
		// read it.
		this.status = status;
		SharedPreferences status_prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (status_prefs != null) {
			SharedPreferences.Editor save_status = status_prefs.edit();
			if (save_status != null) {
				save_status.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				save_status.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlist_id)
	{
		Intent error_intent = new Intent();
		error_intent.setAction(BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(error_intent);		
	}

	/**
	 * These read the persisted status, not the field. Both isLoading and isSaving also count
	 * EXPANDING as true.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING) ? true
				: false;
	}

	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING) ? true : false;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// A save in progress is not marked cancelled. A load, or a file state still SAVING under
		// any other status, is.
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
			(playlistFile.state == PlaylistFileState.LOADING || 
			 playlistFile.state == PlaylistFileState.SAVING)) {
			playlistFile.state = PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.state == PlaylistExpanderState.PENDING || 
			 (playlistExpander.state == PlaylistExpanderState.EXPANDING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age_millisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loaded_playlist = loadPlaylist(filename, max_age_millisecs);
					// Cancellation is checked after the load returns, so even a successfully
					// loaded playlist is discarded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The broadcast carries the status left by loadPlaylist.
						if (loaded_playlist == null) {
							Intent broadcast_not_loaded = new Intent();
							broadcast_not_loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast_not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_not_loaded.putExtra(EXTRA_STATUS, status.name());
							broadcast_not_loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast_not_loaded);
						} else {
							if (loaded_playlist != null) {
								Intent broadcast_loaded = new Intent();
								broadcast_loaded
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast_loaded
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so receivers can read it through
								// getCurrentPlaylist.
								currentPlaylist = loaded_playlist;
								broadcast_loaded.putExtra(
										EXTRA_FILENAME, filename);
								sendBroadcast(broadcast_loaded);
							} 
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded_playlist = null;
				// EXPAND works on the playlist already held in currentPlaylist. With none, it
				// reports ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Resources resources = null;
					String playlistId = playlist.id;
					
					// A missing extra defaults to 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException and expanding ends in
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save_after_expanding = (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// The flag is checked only before expansion starts. Later cancellation is seen
					// through playlistExpander.isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							resources = this.getResources();
							if (resources != null) {
								playlistExpander = new 
										PlaylistExpander(
												playlist.id, 
												playlist.title);
								if (playlistExpander != null) {
									try {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.author = 
											playlist.author;
										playlistExpander.genre = 
												playlist.genre;
										playlistExpander.album = 
												playlist.album;
										playlistExpander.year = 
												playlist.year;
										expanded_playlist = 
											playlistExpander
												.expand(files, titles, descriptions, trackTypes)
									                    			.build();
									} catch (Resources.NotFoundException e) {
										// expanded_playlist stays null.
									}
								} 
							} 
						} 
					}
					
					// Cancellation of the expander wins over any result it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded_playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded_playlist != null) {
							Intent broadcast_expanded = new Intent();
							broadcast_expanded
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast_expanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers see the expanded playlist.
							currentPlaylist = expanded_playlist;
							broadcast_expanded.putExtra(
									EXTRA_PLAYLIST_ID, 
									expanded_playlist.id);
							sendBroadcast(broadcast_expanded);
						} 
						// Saving runs after the EXPANDED broadcast. The status then moves on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							// Save the playlist
							savePlaylist(expanded_playlist, filename);
						}
					}
				} else {
					// There is no current playlist to expand, so this is an error state.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so every later LOAD or EXPAND handled by this instance
				// is reported as cancelled.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The base class queues every intent, CANCEL included, for onHandleIntent, which ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
