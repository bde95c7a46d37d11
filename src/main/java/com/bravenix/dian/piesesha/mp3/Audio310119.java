package com.bravenix.dian.piesesha.mp3;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons, and as both the track-click and the
 * context-menu listener of TrackListAdapter; refreshPlaylistView passes this activity for all
 * three roles when it creates the adapter.
 */
public class Audio310119 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackContextMenuListener
{
    // PlaylistManager parameters
    private static final String PLAYLIST_FILENAME = "Audio310119_playlist.json";

    /**
     * Holds -1 until onCreate finds this class's position in the activity_000_classes array; it
     * stays -1 if no entry matches. The share actions pass it to ActivityTitles.getTitle when they
     * have no track text.
     */
    int activityIndex = -1;

    private static boolean enabled = true;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    // Permission codes.
    private static final int PERMISSIONS_WRITE_TO_MEDIA_STORE = 1;
    /**
     * These codes also serve as the request codes given to requestPermissions, so
     * onRequestPermissionsResult can tell which sound type to set; checkStoragePermission maps
     * each one to a RingtoneManager type. pendingPermissionType holds one of them, or -1 when
     * nothing is pending.
     */
    private static final int PERMISSIONS_WRITE_TO_MEDIA_STORE_NOTIFICATION = 2;
    private static final int PERMISSIONS_WRITE_TO_MEDIA_STORE_ALARM = 3;

    // Request code for the write settings screen.
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Dialog ids.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids go to the managed-dialog calls showDialog and removeDialog; onCreateDialog builds
     * the matching dialog and onPrepareDialog fills it or starts the fetch.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Shared preferences file that holds the PLAYLIST_MODE and REPEAT_MODE entries. It is separate
     * from the per-activity preferences of getPreferences, which hold the list position and player
     * state.
     */
    private static final String AUDIO_ACTIVITY_PREFERENCES = "com.bravenix.dian.piesesha.mp3.AudioActivity";
    // Keys for savedInstanceState bundle
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Every key here is written in onSaveInstanceState and read back in onCreate when the activity
     * is recreated.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the info dialog is showing, so onCreate reads it with a default of 0.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Saves progressWhenReady, so a spinner requested before the menu existed is still shown after
     * recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Saves playlistExpandable so onCreate keeps the value when the manager is still loading and
     * the check is skipped.
     */
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The receiver is registered in onStart and unregistered in onStop, so it only updates the
         * controls while the screen is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are acted on only while the service is playing this screen's playlist, so
            // playback of another screen's list leaves these controls unchanged.
            if (isPlayingCurrentPlaylist()) {
                if ("com.bravenix.dian.piesesha.mp3.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.STATE");
                    // State.valueOf throws IllegalArgumentException if the extra names no State,
                    // and NullPointerException if the extra is missing.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: the title is taken from the service, the pause
                        // button is shown, and the seek bar and time go back to zero until the
                        // Playing state arrives.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing: {
                            // updateSeekBar sets the bar's maximum to the track duration, shows
                            // the position and schedules progressUpdater while playing.
                            updateSeekBar();
                            updatePlayButtons(true);
                            stopBlinker();
                            break;
                        }

                        case Paused:
                            // The play button comes back and the current time starts to flash,
                            // which marks the paused state.
                            updatePlayButtons(false);
                            startBlinker();
                            break;

                        case Stopped: {
                            // seekBar may be null here because onStop clears it, so it is looked
                            // up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            stopBlinker();
                            // Reset status text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // The title is blanked only when it shows something other than the
                                // no-track placeholder, so that placeholder stays visible after a
                                // stop.
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // The list is redrawn after every state change so that rows can show the new
                    // playing state; recyclerView is set in onCreate, before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.bravenix.dian.piesesha.mp3.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the bar's maximum, which
                        // updateSeekBar takes from the service's getDuration, and
                        // TimeFormat.format renders it as text.
                        int seekPosition = intent.getIntExtra("com.bravenix.dian.piesesha.mp3.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                }

                else if ("com.bravenix.dian.piesesha.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no-track placeholder; a non-empty text
                    // is still blanked while the service is stopped, unless the title already
                    // shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // Blank the title while the service is stopped.
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                    // saves.
                    setTrackTitle(nowPlayingText);
                }

                else if ("com.bravenix.dian.piesesha.mp3.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                }

                else if ("com.bravenix.dian.piesesha.mp3.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error text takes the place of the track title instead of appearing
                        // as a toast; a broadcast with no message changes nothing.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Called by TrackListAdapter when a row is tapped; a negative position, such as
     * RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Fills the long-press menu for one row. Each entry's group id names the action and its item
     * id is the row position, and onContextItemSelected reads both back to run the action on that
     * track. Nothing is added for an index the playlist rejects.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry is offered only when the row has an item; without one, the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isNonGsmPhone returns true when the device reports any phone type, so devices
            // without a phone radio get no ringtone entry.
            if (showRingtoneMenu && isNonGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Its onReceive ignores every broadcast it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }
    /**
     * Background pass that lines up the cache entries of every track with the files on storage and
     * with the live playback state. doInBackground returns a Boolean that is true when any entry
     * was changed, and onPostExecute redraws the list only in that case. It reads the playlist,
     * audioService and audioCacheService fields from the worker thread while the main thread can
     * still replace them.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (playlist != null) {
                if (audioCacheService != null) {
                    // Read-only media still counts as available, since the pass only checks
                    // whether files exist. When storage is not mounted at all, fileExists stays
                    // false below, so every entry flagged as downloaded is reset to not
                    // downloaded.
                    boolean externalStorageAvailable = false;
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                        externalStorageAvailable = true;
                    }

                    // The network policy gates only the restart of queued downloads; status
                    // corrections below run whether or not downloads are allowed.
                    boolean allowed = NetworkPolicy.isDownloadAllowed();

                    // Get the currently playing track AudioItem from the AudioService
                    AudioItem currentAudioItem = null;
                    // With the service playing another playlist, currentAudioItem becomes the
                    // empty item, so no track here counts as the current one. Without a service it
                    // stays null and the simpler branch further down runs.
                    boolean isPlayingCurrentPlaylist = false;
                    if (audioService != null) {
                        isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                        if (isPlayingCurrentPlaylist) {
                            currentAudioItem = audioService.getCurrentItem();
                        } else {
                            currentAudioItem = AudioItem.empty();
                        }
                    }

                    AudioItem audioItem;

                    // With a service, the pass checks both the downloaded flag and the play status
                    // of each entry; the branch further down only checks files.
                    if (audioService != null) {
                        int trackCount = playlist.size();
                        // Check validity of all cache items of the playlist.
                        for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                            audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String fromUri = audioItem.uri;

                                // See if this is the currently playing track
                                boolean isCurrentPlayingTrack =
                                        currentAudioItem != null &&
                                                audioItem.uri != null &&
                                                currentAudioItem.uri != null &&
                                                AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                                        AudioItem.normalizeUri(currentAudioItem.uri));

                                if (audioCacheService.contains(fromUri)) {
                                    // contains has just returned true for this URI, so the entry
                                    // is read without a null check.
                                    CacheItem item = audioCacheService.getItem(fromUri);

                                    // Make sure cache status is valid
                                    if (item.downloaded) {
                                        // Done, make sure file really exists!
                                        boolean fileExists = false;
                                        if (externalStorageAvailable) {
                                            fileExists = cachedFileExists(fromUri);
                                        }
                                        if (!fileExists) {
                                            updated = true;
                                            audioCacheService.setDownloaded(fromUri, false);
                                        }
                                    }

                                    // Restart queued or force stop of a playing or streaming item
                                    CacheItem.CacheStatus cacheStatus = item.status;
                                    // A QUEUED entry is handed back to the cache service only when
                                    // downloads are allowed, the item is cacheable and it is not a
                                    // stream; it uses the same flags as the download-only menu
                                    // action.
                                    if (allowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                        if (audioItem.isCacheable()) {
                                            if (!audioItem.trackType.isStream()) {
                                                // Download the item
                                                audioCacheService.download(audioItem.uri, false, false);
                                            }
                                        }
                                    } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        // A PLAYING or STREAMING status left on any track other
                                        // than the one the service is playing from this list is
                                        // reset to STOPPED, for example after the service moved on
                                        // to another track or another playlist.
                                        if (!isPlayingCurrentPlaylist || !isCurrentPlayingTrack) {
                                            updated = true;
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        }
                                    }
                                }

                                // Update current playing track state
                                if (isPlayingCurrentPlaylist && isCurrentPlayingTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            updated = true;
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            updated = true;
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        }
                                    } else if (audioService.isPaused()) {
                                        updated = true;
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    }
                                }
                            }
                        }
                    } else {
                        // Check only that downloaded files still exist.
                        int trackCount = playlist.size();
                        for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                            audioItem = playlist.getItem(i);
                            if (audioItem != null) {
                                String fromUri = audioItem.uri;
                                if (audioCacheService.contains(fromUri)) {
                                    CacheItem item = audioCacheService.getItem(fromUri);
                                    // Make sure cache status is valid
                                    if (item.downloaded) {
                                        // Done, make sure file really exists!
                                        boolean fileExists = false;
                                        if (externalStorageAvailable) {
                                            fileExists = cachedFileExists(fromUri);
                                        }
                                        if (!fileExists) {
                                            updated = true;
                                            audioCacheService.setDownloaded(fromUri, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back; it stays false when there is
            // no playlist or no cache service.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task skips the redraw; onStop cancels the task, so a result that arrives
            // after the screen stops does not touch the list.
            if (!isCancelled()) {
                if (updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService; it takes
     * no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.dian.piesesha.mp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.bravenix.dian.piesesha.mp3.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
    /**
     * Receives the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is this the current playlist?
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                // Maintain repeat and shuffle modes.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Update the now-loaded playlist.
                Playlist newPlaylist = Audio310119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Carries the service's current track and player state over to the loaded
                    // playlist, so the list highlights the track that is really playing.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the updated playlist.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the swap, the seek bar is tied to the service again and the blinker
                    // restarts if playback is paused.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlinker();
                            }
                        }
                    }
                }
            } else if ("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load saved playlist, expand playlist.
                expandPlaylist();
            } else if ("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is this the current playlist?
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.matches(playlist)) {
                        isPlayingCurrentPlaylist = true;
                    }
                }

                // Maintain repeat and shuffle modes.
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // Update the now-loaded playlist.
                Playlist newPlaylist = Audio310119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner that expandPlaylist started; it is stopped even when the
                // manager returned no playlist.
                hideRefreshAction();
            } else if ("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra names a PlaylistStatus constant; valueOf throws if it names none. Only
                // ERROR_EXPANDING stops the spinner, and any other error leaves the screen as it
                // is.
                String status = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);

                    switch (error) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Carry the playing position and state of the service's playlist over to a newly
     * loaded playlist, then set the new playlist onto the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist before calling, so current and
        // newPlaylist are the same object here and the comparison is between the service's
        // playlist and the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean sameTracks;
                // sameTracks is true for the same instance, or for a playlist whose identity
                // fields, modes, index, expand time, items and shuffle order are all equal; in
                // that case the service's position is kept as it is.
                if (current == playingPlaylist) {
                    sameTracks = true;
                } else if (current != null) {
                    sameTracks = ObjectUtils.equal(playingPlaylist.activityClassName, current.activityClassName)
                            && ObjectUtils.equal(playingPlaylist.id, current.id)
                            && ObjectUtils.equal(playingPlaylist.refreshType, current.refreshType)
                            && ObjectUtils.equal(playingPlaylist.folder, current.folder)
                            && ObjectUtils.equal(playingPlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(playingPlaylist.currentIndex, current.currentIndex)
                            && ObjectUtils.equal(playingPlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(playingPlaylist.expandedTime, current.expandedTime)
                            && ObjectUtils.equal(playingPlaylist.items, current.items)
                            && ObjectUtils.equal(playingPlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    sameTracks = false;
                }
                // A playlist that differs and does not match the service's playlist leaves the
                // method here, without setPlaylist, so the service keeps playing the other
                // screen's playlist.
                if (!sameTracks) {
                    if (!playingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Must set currently playing track position in the playlist before saving.
                    int currentPosition = playingPlaylist.getCurrentIndex();
                    if (currentPosition == -1
                            || !AudioItem.isSame(playingPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        // Current position is invalid, try to find the item, then its Uri.
                        currentPosition = -1;
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        // The search runs twice: first by item equality, then by URI ignoring
                        // case. For example, if the reloaded list holds the playing track at index
                        // 4 with a changed title, equality fails, the URI still matches, and 4
                        // becomes the current position.
                        if (nowPlaying != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (nowPlaying.equals(newPlaylist.items.get(i))) {
                                        currentPosition = i;
                                        break;
                                    }
                                }
                            }
                            if (currentPosition == -1) {
                                String nowPlayingUri = nowPlaying.uri;
                                if (newPlaylist.items != null && nowPlayingUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (nowPlayingUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            currentPosition = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no match is found the position is -1, which isValidIndex rejects, so
                    // the new playlist keeps its loaded index.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Take over the player state of the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, in which case the new playlist
            // simply becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Handles the bind to AudioService started from onStart or playTrackAt. On connect it stores
     * the service, ties the seek bar to it, restarts the blinker if playback is paused, then
     * decides which playlist instance the activity and the service share.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is local, so cast the IBinder to its actual class
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries the service instance, which is cast to AudioService and kept
            // until onDestroy.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Interface the service with the seek bar and time
            updateSeekBar();
            // If the player is paused, start the blinker.
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }

            // If the service is not playing back this playlist, copy the current playlist
            // to the service.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service playlist that matches this screen's playlist replaces
                    // the activity's own instance, so the activity and service share one object
                    // and see the same index changes. A service playlist that does not match is
                    // left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {

                        // Service has a playlist, see if it matches this activity's playlist.
                        if (playlist.matches(servicePlaylist)) {
                            // Use the service's instance of the playlist.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                            if (adapter != null) {
                                // The adapter is repointed at the shared instance, so the rows
                                // reflect the service's current index.
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // Service does not have a playlist, set it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                    }
                    // A pending refresh starts the first track as soon as the service is
                    // available.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Handles the bind to AudioCacheService. On connect it makes sure the cache file of this
     * screen is the one loaded, then tries a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is local, so cast the IBinder to its actual class
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheConnected = true;

            if (!"Audio310119_cache.dat".isEmpty()) {
                // If a different cache file is loaded, save the current cache and
                // switch to the new cache after the save completes.
                // Otherwise, load the new cache directly.
                if (audioCacheService.loadedFileName != null && !audioCacheService.loadedFileName.isEmpty()) {
                    if (!"Audio310119_cache.dat".equals(audioCacheService.loadedFileName)) {
                        // Save current cache, switch to new cache on save completion.
                        audioCacheService.pendingFileName = "Audio310119_cache.dat";
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                    } else {
                        // Request to load already-loaded cache, ignore.
                        audioCacheService.pendingFileName = "";
                    }
                } else {
                    audioCacheService.loadCache("Audio310119_cache.dat");
                }
            }

            // syncCache only runs when this screen's file is already the loaded one; otherwise the
            // LOADED broadcast caught by cacheLoadedReceiver triggers it once the load finishes.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the audioCacheService reference is kept.
            cacheConnected = false;
            pendingLoad = null;
        }
    };
    /**
     * True when Playlist.isExpandable allows it; the playlist then comes from the manager (load,
     * expand, save) instead of being built from resources once. It is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the playlist is shown or the service connects;
     * onCreate clears it.
     */
    private boolean refreshPending;
    /**
     * The pending permission type and track index stay set while a permission dialog or the system
     * settings screen is open, and are reset to -1 on cancel, on denial or once the action has
     * run.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * One toast is reused, so quick messages from the shuffle and repeat buttons replace each
     * other instead of queueing.
     */
    private Toast toast = null;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    // Track info dialog/ working data.
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched: set by the context menu, read by onPrepareDialog to
     * start the fetch, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoFetchTask infoTask;
    /**
     * Inflated in onCreateDialog and read by updateTrackInfoDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Compared by isNewHtml against a stream URI to decide whether stream metadata is fetched
     * again; it is saved and restored with the instance state.
     */
    volatile String lastHtml;
    // Status text for title, etc.
    private String statusText;
    // Refresh action item.
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then shows it.
     * For example, onCreate during an expand calls showRefreshAction with no menu yet, so this
     * flag carries the request until the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    // To change the color of icons when selected
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Current playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoad;
    // Services
    private AudioService audioService;
    /**
     * serviceBound turns true once the service connects, serviceBinding as soon as a bind is
     * requested. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These views are looked up on first use and kept; onStop clears seekBar and trackTitleView so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is non-null exactly while it is registered; onStart creates and registers it,
     * onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Config
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    // Current playing time/status blinker.
    private boolean blinkOn = false;
    /**
     * startBlinker posts the runnable after the DelayedAction's delay and stopBlinker removes it,
     * both through the action's handler, runnable, delayMillis and running fields. Each run flips
     * the time text between visible and invisible.
     */
    private DelayedAction blinker = new DelayedAction(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    // Task to keep the cached files and playlist in sync.
    private CacheSyncTask cacheSyncTask;
    /** Syncs the cache once the cache service has loaded this screen's cache file. */
    private final BroadcastReceiver cacheLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    };
    /**
     * Created with the activity, so work posted to it from the fetch callbacks runs on the main
     * thread.
     */
    private final Handler handler = new Handler();
    // Screen orientation
    private int lastRotation = -1;
    /**
     * Posted when the info dialog is prepared without an item: it closes the progress dialog and
     * shows an error toast.
     */
    public final class TrackInfoErrorTask implements Runnable {
        Activity activity;

        public TrackInfoErrorTask(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Posted when a track's asset file cannot be opened; showTrackInfo treats the empty metadata
     * as no stream data, so the dialog shows only the item's own title and description.
     */
    public final class FallbackTrackInfoTask implements Runnable {
        AudioItem audioItem;
        Activity activity;

        public FallbackTrackInfoTask(Activity activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            // Show the basic track info without tag data.
            showTrackInfo(audioItem, StreamMetadata.empty());
        }
    }
    /**
     * Receives tag data from the asset and URL fetches and posts the results to the main thread,
     * where the fields are written and the info dialog is shown.
     */
    public final class TrackInfoCallback implements TrackInfoFetchTask.Listener {
        AudioItem audioItem;
        Activity activity;

        public TrackInfoCallback(Activity activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onTrackInfo(final String title, final String artist, final String album, final String year) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A blank or missing tag title falls back to the item's title from the
                    // playlist.
                    if (title != null && title.length() > 0) {
                        trackInfoTitle = title;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    // An empty stream section hides its rows in the info dialog.
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The fetch is over, so its references are dropped before the result dialog
                    // opens, and the progress dialog's cancel listener finds no task to cancel.
                    infoTask = null;
                    pendingItem = null;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }
    /**
     * Passes the stream metadata from RemoteInfoTask on to showTrackInfo.
     */
    public final class StreamMetadataCallback implements RemoteInfoTask.Listener {
        private AudioItem audioItem;
        private Activity activity;

        public StreamMetadataCallback(Activity activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onStreamMetadata(StreamMetadata metadata) {
            showTrackInfo(audioItem, metadata);
        }
    }
    /**
     * Clears the fetch references on the calling thread, then posts the rest to the main thread:
     * the progress dialog is closed, the info fields are set from the item and the metadata, and
     * the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Set the info text
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        StringBuilder shoutcastBuilder;
                        String lineBreak = System.getProperty("line.separator");

                        // With a song title the dialog title has two parts: for a station titled
                        // "Station" playing "Song", it reads "Station", a blank line, then "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineBreak + lineBreak + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Any non-zero server status counts as online.
                        String status = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

                        // The stream section is five lines joined with the platform line
                        // separator: status, current listeners, peak listeners, maximum listeners
                        // and bitrate.
                        shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append(status);
                        shoutcastBuilder.append(lineBreak);
                        shoutcastBuilder.append(currentListeners);
                        shoutcastBuilder.append(lineBreak);
                        shoutcastBuilder.append(peakListeners);
                        shoutcastBuilder.append(lineBreak);
                        shoutcastBuilder.append(maxListeners);
                        shoutcastBuilder.append(lineBreak);
                        shoutcastBuilder.append(bitrate);

                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }

                    // Streams have no tag data here, so the artist, album and year rows are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }
    /**
     * Builds the share text for a track, wrapped in the listening_to string. With a title, any
     * artist, album and year present are added in parentheses, joined by commas: title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Without a title the URI is used, or an
     * empty string.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            trackDescription = item.title;
            if (trackDescription != null && trackDescription.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String trackInfoYear = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription += " (";
                    if (haveArtist) {
                        trackDescription += artist;
                        if (haveAlbum) {
                            trackDescription += ", " + album;
                        }
                        if (haveYear) {
                            trackDescription += ", " + trackInfoYear;
                        }
                    } else if (haveAlbum) {
                        trackDescription += album;
                        if (haveYear) {
                            trackDescription += ", " + trackInfoYear;
                        }
                    } else if (haveYear) {
                        trackDescription += trackInfoYear;
                    }
                    trackDescription += ")";
                }
                // For items flagged by this check the URI is appended after a space, so the shared
                // text carries the track's link.
                if (item.isITunes()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                } else {
                    trackDescription = "";
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }
    /**
     * Runs a ringtone, notification or alarm action once write access to external storage is
     * granted. The type and track index are stored first, because the grant arrives later in
     * onRequestPermissionsResult, which reads them back.
     */
    private void checkStoragePermission(int permission, int itemId) {
        pendingPermissionType = permission;
        pendingItemIndex = itemId;

        // Check the storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; request the permission if they accept.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type doubles as the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio310119.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
        } else {

            // We already have permission, do the operation directly.
            switch (permission) {
            case PERMISSIONS_WRITE_TO_MEDIA_STORE:
                setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_WRITE_TO_MEDIA_STORE_NOTIFICATION:
                setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_WRITE_TO_MEDIA_STORE_ALARM:
                setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }
    /**
     * Asks the manager to read the saved playlist file; the result comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 as the maximum age while track info is
     * being restored, and a day otherwise.
     */
    private void loadPlaylist(long maxAgeMillisec) {
        Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.LOAD", null, Audio310119.this, Audio310119_PlaylistManager.class);
        intent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);
        startService(intent);
    }
    /**
     * SHUFFLE keeps the current drawable and only gives it the active tint; SEQUENTIAL and any
     * other mode reset the drawable and give it the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * icon, saves the mode and shows the optional message. The menu items pass null as the
     * message, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String notificationText) {
        if (playlist != null) {
            // Set activity playlist mode.
            playlist.shuffleMode = playlistMode;
            // Switching to SHUFFLE draws a new random order every time; going back to SEQUENTIAL
            // keeps the old order unused.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Generate a new randomly ordered index list.
                playlist.reshuffle();
            }
        }
        // Check if service is playing
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Additionally apply mode to service playlist.
        if (servicePlaylist != null) {
            // Set service playlist mode.
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameShuffleOrder = false;
                if (playlist != null) {
                    // Use the activity playlist's shuffle order on the service when the sizes fit.
                    if (playlist.shuffleOrder != null) {
                        // The activity's order is copied only when it fits the service's item
                        // count, or the service has no items. For example, an order of 10 entries
                        // is copied to a service playlist of 10 tracks, while a service playlist
                        // of 12 gets its own reshuffle.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // A new list is made, so later reshuffles of either playlist do not
                            // change the other's order.
                            servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                            sameShuffleOrder = true;
                        }
                    }
                }

                if (!sameShuffleOrder) {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);

        // Save the shuffle mode.
        SharedPreferences audioActivityPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            SharedPreferences.Editor editor = audioActivityPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getSavedShuffleMode sees the new value as soon
                // as this returns.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }
    /**
     * Update the repeat indicator icon for the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Set the repeat mode on the service and the current playlist, and save it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences audioActivityPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            SharedPreferences.Editor editor = audioActivityPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog with back or outside touch calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button, handled by the same click listener.
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * The pause button shows only while the service plays this screen's playlist; with another
     * screen's playlist playing, this screen shows its play button.
     */
    private void updatePlayButtons(boolean mediaPlayerPlaying) {
        boolean playing = mediaPlayerPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * False without a cache service or for a null or empty URI; otherwise the file at the path the
     * cache service gives for the URI must exist.
     */
    private boolean cachedFileExists(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }
    /**
     * True only for a non-null string that differs from lastHtml; a null string returns false.
     */
    private boolean isNewHtml(String htmlToTest) {
        boolean newHtml = false;
        if (htmlToTest != null) {
            if (!htmlToTest.equals(lastHtml)) {
                newHtml = true;
            }
        }
        return newHtml;
    }
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    /**
     * Shows an explanation dialog each time; accepting opens the system screen where the user can
     * let this package change system settings. The return comes to onActivityResult under
     * REQUEST_MANAGE_WRITE_SETTINGS, which goes on to the storage check with the stored type and
     * index.
     */
    private void checkWriteSettingsPermission(int permission, int itemId) {
        pendingPermissionType = permission;
        pendingItemIndex = itemId;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.bravenix.dian.piesesha.mp3"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;

                default:
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
    /**
     * A swatch of -1 means no color was found, so the controls keep their background;
     * applyToolbarColors then uses the status bar swatch, or the theme when that one is -1 too.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(statusBarSwatchColor);
    }
    /**
     * Sets activeColor from the given swatch, or from the toolbar theme's primary text color when
     * the swatch is -1, and derives inactiveColor from it through ThemeAttrs when a toolbar theme
     * is set. It then tints every control; the shuffle and repeat indicators get the inactive tint
     * here, and updateShuffleIcon and updateRepeatIcon tint them later by mode.
     */
    private void applyToolbarColors(int useToolbarSwatchColor) {
        if (useToolbarSwatchColor == -1) {
            // If we did not get a color, use that defined in the app theme.
            int currentToolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme is set, so activeColor keeps its current
            // value.
            if (currentToolbarTheme != 0) {
                activeColor = ThemeAttrs.primaryTextColor(ThemeAttrs.themedContext(this, currentToolbarTheme));
            }
        } else {
            activeColor = useToolbarSwatchColor;
        }

        // Set the color for inactive icons
        inactiveColor = activeColor;
        int currentToolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0) {
            inactiveColor = ThemeAttrs.inactiveColor(ThemeAttrs.themedContext(this, currentToolbarTheme), activeColor);
        }

        // Change the color of all the music control icons and texts.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }
    /**
     * Sets one track as the ringtone, notification sound or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the type. Storage must be mounted
     * for writing, so read-only media is refused here. Streams are refused, and a ringtone is
     * refused when isNonGsmPhone returns false.
     */
    private void setItemAsSound(final int itemId, final int ringtoneType) {
        // Check if external storage is available for writing.
        boolean externalStorageWriteable = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageWriteable = true;
        }

        if (externalStorageWriteable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                boolean haveTrack = playlist.isValidIndex(itemId);
                if (haveTrack) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isStream()) {
                        // getSoundTypeName throws for types other than the three RingtoneManager
                        // types, but every caller passes one of those three.
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.bravenix.dian.piesesha.mp3.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.bravenix.dian.piesesha.mp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.bravenix.dian.piesesha.mp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    /**
     * Makes the track at trackIndex current and tells the service to play it. The item is read
     * through the adapter's playlist, which may be the same object as the field after the service
     * connects. Without a service only the local index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null && listAdapter.playlist != null) {
            audioItem = listAdapter.playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
                // The play intent carries the track index; the playlist itself was just set on the
                // service directly.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // set the title from the service.
                trackTitleView = null;

                // When not yet bound, the same intent is used to bind, and the new connection
                // updates the seek bar once it is made.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }
    /**
     * Returns "audio_event", the lower-cased type name with an "_event" suffix.
     */
    private static String getEventName() {
        StringBuilder eventNameBuilder = new StringBuilder();
        eventNameBuilder.append("Audio".toLowerCase());
        eventNameBuilder.append("_event");
        return eventNameBuilder.toString();
    }
    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
     * before every show, which is where the fetch starts and the info fields are applied.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_GET_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the running fetch and drops the
                    // pending item, so a late result finds no task to report to.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            break;

        case DIALOG_TRACK_INFO:
            // A new view is inflated each time the dialog is built, and updateTrackInfoDialog
            // fills the current one.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Dialog title.
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the flag stops updateTrackInfoDialog and onSaveInstanceState from
                    // treating the dialog as open.
                    showingTrackInfo = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }
    /**
     * Turns a RingtoneManager type into its display name for the error toasts; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    /**
     * Stores the text in statusText even when the title view cannot be found, so it is still saved
     * and restored.
     */
    private void setTrackTitle(String statusTextOverride) {
        // Save the text.
        statusText = statusTextOverride;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusTextOverride);
        }
    }
    /**
     * Rebuilds the playlist from this screen's resource arrays through the manager. A playlist
     * carrying only the id, modes and class name goes to the manager first; the intent then
     * carries the resource ids of the files, titles, descriptions and types, the file name, and a
     * request to save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR
     * arrives.
     */
    private void expandPlaylist() {
        // Build list of AudioItems and store in the playlist manager
        Intent playlistMgrIntent = new Intent("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio310119_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio310119/playlist_793806_697570_310119";
        expander.refreshType = Playlist.RefreshType.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();

        Playlist newPlaylist = expander.build();

        Audio310119_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Expand and save the local playlist
        int filesResId = R.array.Audio310119_track_files;
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILES_RES_ID", filesResId);
        int titlesResId = R.array.Audio310119_track_titles;
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        int descriptionsResId = R.array.Audio310119_track_descriptions;
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int trackTypesResId = R.array.Audio310119_track_types;
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistMgrIntent);
        showRefreshAction();
    }
    /**
     * Brings the cache entries in line with the files on disk and the playing track, once the
     * playlist and this screen's loaded cache map are both in.
     */
    private void syncCache() {
        // The file-name check makes sure the cache map loaded in the service belongs to this
        // screen before any entry is changed; until then nothing runs, and the LOADED broadcast
        // calls again later.
        if (playlist != null && audioCacheService != null
                && "Audio310119_cache.dat".equals(audioCacheService.loadedFileName)) {
            // Each call starts a new task; onStop cancels only the latest one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }
    /**
     * Create or update the list adapter for the current playlist.
     */
    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as its three listeners, and later calls
        // only give it the new playlist. The list then scrolls back to the position
        // savePlaylistPosition stored, which is 0 when none is stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            // A pending refresh starts the first track when the service is stopped, or when it is
            // paused on another screen's playlist; a service that is playing is left alone. The
            // flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isPlayingCurrentPlaylist) {
                        // This is a different playlist, reset it so when the user
                        // presses play, the first track will start playing.
                        playTrackAt(0);
                    }
                }
                refreshPending = false;
            }
        }
        // Reached even without a RecyclerView, since the cache check does not depend on the list.
        syncCache();
    }
    /**
     * Reads the mode saved by setRepeatMode, with OFF as the default; valueOf throws if the stored
     * text names no mode. The playlist, service and OFF fallbacks are only reached when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioActivityPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            String savedRepeatMode = audioActivityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatMode);
        }
        // Default mode.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Reads the mode saved by setShuffleMode, with SEQUENTIAL as the default; valueOf throws if
     * the stored text names no mode. The later fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences audioActivityPreferences = getSharedPreferences(AUDIO_ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (audioActivityPreferences != null) {
            String savedPlaylistMode = audioActivityPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(savedPlaylistMode);
        }
        // Default mode.
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences; refreshPlaylistView reads listIndex back to restore the scroll position.
     * NO_POSITION, as for an empty list, is stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * Are we currently playing this activity's playlist?
     */
    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a playlist; otherwise Playlist.matches decides, which also
        // receives a null service playlist.
        boolean currentPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                currentPlaylist = playlist.matches(audioService.getPlaylist());
            }
        }
        return currentPlaylist;
    }
    /**
     * Before Android M there is no runtime write-settings check, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean can = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    /**
     * True when the telephony service is missing or reports any phone type other than
     * PHONE_TYPE_NONE; false only when it reports none.
     */
    private boolean isNonGsmPhone() {
        boolean nonGsm = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            nonGsm = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return nonGsm;
    }
    /**
     * With the refresh item in place the spinner is shown at once; otherwise progressWhenReady
     * carries the request until onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    /**
     * Also clears any deferred request, so a later onCreateOptionsMenu does not show the spinner
     * again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
    /**
     * Stop blinking the current time and keep it visible.
     */
    private void stopBlinker() {
        // When currentTimeView has not been looked up yet, nothing changes, the running flag
        // included.
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Start blinking the current time, unless it is already blinking.
     */
    private void startBlinker() {
        // The running flag keeps a second call from posting the runnable twice.
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }
    /**
     * Ties the seek bar to the service when it plays this screen's playlist, and disables it
     * otherwise. The bar is looked up anew on each call because onStop clears it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // If a track is loaded, init the seekbar. Otherwise, wait for start of playback.
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so the progress values from the service
                    // and the broadcasts fall in the same range.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when the title view is not cached, as
                    // after playTrackAt or onStop cleared it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown, so the text shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updates
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update loop only while playing; the loop stops
                        // itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call; only user drags seek, and only when the
                // service still plays this playlist, while the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only seek the service when it plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent goes
     * out; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistMgrIntent = new Intent("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.action.SAVE", null, this, Audio310119_PlaylistManager.class);
        playlistMgrIntent.putExtra("com.bravenix.dian.piesesha.mp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio310119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistMgrIntent);
    }
    /**
     * Runnable that updates the playback time and schedules the next update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run this runnable one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio310119_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * On return from the system write-settings screen, a granted access goes on to the storage
     * permission step with the stored type and index; a refusal drops the pending action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_MANAGE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Stores the list position and player state each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }
    /**
     * Before each show of the progress dialog, the fetch for pendingItem is started: stream
     * metadata for a stream whose URI is new, tag data from the asset for an asset, and tag data
     * from the URL for anything else. The info dialog is refilled from the fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoDialog();
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isStream()) {
                    // For streams, fetch the stream metadata if the page is new.
                    if (isNewHtml(item.uri)) {
                        StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // The asset path is the URI under the playlist folder when one is set:
                            // folder "tracks" and URI "song" open "tracks/song".
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + '/' + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new FallbackTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Reached when the dialog is shown with no pending item, as when an earlier fetch
                // has already finished.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }
    /**
     * Reads the track info fields into the info dialog's views while it is shown.
     */
    void updateTrackInfoDialog() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; trackInfoScrollY comes from
                    // onSaveInstanceState, or is 0 for a fresh result.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Updates the music controls from the service: seek bar, times, play buttons and modes.
     */
    void refreshControls() {
        updateSeekBar();
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names onCreate searches to find activityIndex.
        Resources resources = getResources();
        String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * On return to the screen, an expandable playlist is refreshed by the manager's saved status:
     * EXPANDED builds it again from resources and SAVED reloads the file if it is at most a day
     * old. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist according to its saved status.
        if (playlistExpandable) {
            AdManager.onAppRestart();
            PlaylistStatus status = Audio310119_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist, with a maximum age of one day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the receivers
     * and drops the cached views, so the next onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save playlist if this activity is not already saving it.
            if (!Audio310119_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding flags are reset together, so onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache on every start, connected or not by now.
        unbindService(cacheConnection);
        cacheConnected = false;
        // Registered unconditionally in onStart, so it is unregistered unconditionally here.
        unregisterReceiver(cacheLoadedReceiver);
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these views makes updateSeekBar and setTrackTitle look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner request.
        hideRefreshAction();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop go straight to the service. Previous and next go to the service
     * only while it plays this playlist; otherwise they just move the local index and redraw the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    int playPosition = 0;
                    if (playlist != null) {
                        playPosition = playlist.getCurrentIndex();
                    }
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.TRACK_INDEX", playPosition);
                    // Player type 0 matches the extra onStart sends when it binds.
                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
                // icon.
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playlistMode, message);
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playlistMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    // Context menu actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id names the action and the item id is the track position, as set up in
        // onCreateTrackContextMenu. An item id of -1 and unknown groups go to the base class.
        boolean result = false;

        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {

            case 1:
                if (showRingtoneMenu) {
                    // The sound actions check write-settings access first and storage permission
                    // second; each step can open a dialog and the action resumes from the stored
                    // pending values.
                    boolean haveWriteSettingsPermission = canWriteSettings();
                    if (haveWriteSettingsPermission) {
                        checkStoragePermission(PERMISSIONS_WRITE_TO_MEDIA_STORE, itemId);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_WRITE_TO_MEDIA_STORE, itemId);
                    }
                }
                result = true;
                break;

            case 2:
                if (showNotificationMenu) {
                    boolean haveWriteSettingsPermission = canWriteSettings();
                    if (haveWriteSettingsPermission) {
                        checkStoragePermission(PERMISSIONS_WRITE_TO_MEDIA_STORE_NOTIFICATION, itemId);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_WRITE_TO_MEDIA_STORE_NOTIFICATION, itemId);
                    }
                }
                result = true;
                break;

            case 3:
                if (showAlarmMenu) {
                    boolean haveWriteSettingsPermission = canWriteSettings();
                    if (haveWriteSettingsPermission) {
                        checkStoragePermission(PERMISSIONS_WRITE_TO_MEDIA_STORE_ALARM, itemId);
                    } else {
                        checkWriteSettingsPermission(PERMISSIONS_WRITE_TO_MEDIA_STORE_ALARM, itemId);
                    }
                }
                result = true;
                break;

            case 4:
                if (showShareMenu) {
                    String playingDescription;

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The share text describes the chosen track; an empty result falls
                            // back to the screen's title.
                            playingDescription = describeTrack(audioItem);
                            if (playingDescription.length() == 0) {
                                playingDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                result = true;
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // onPrepareDialog reads the pending item and starts the fetch when the
                        // progress dialog opens.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                result = true;
                break;

            // Downloads the track and plays it when done; streams and items that are not cacheable
            // are skipped. Without a bound cache service, the same request is sent as a DOWNLOAD
            // intent with AUTOPLAY set.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean necessary = audioItem.isCacheable();
                        if (necessary) {
                            // Only support if individual tracks.
                            boolean individualTrack = !audioItem.trackType.isStream();
                            if (individualTrack) {
                                if (audioCacheService != null) {
                                    // Download and play as soon as possible.
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", audioItem.uri);
                                    // Download and play on start if possible.
                                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                result = true;
                break;
            // Same as above, but the download is not played when done.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean necessary = audioItem.isCacheable();
                        if (necessary) {
                            // Only support if individual tracks.
                            boolean individualTrack = !audioItem.trackType.isStream();
                            if (individualTrack) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                result = true;
                break;

            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            // Cancel the download if the item is downloading.
                            if (audioCacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.CacheStatus cacheStatus = audioCacheService.cache.getStatus(fromUri);
                                // Only a DOWNLOADING status sends the cancel request to
                                // FileDownloader; queued, finished and other entries are left as
                                // they are.
                                if (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", fromUri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                }
                result = true;
                break;

            // Both groups play the chosen track through playTrackAt.
            case 14: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

            // Pauses only when the chosen row is the current track of the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        // Apply stop to service.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                result = true;
                break;

            // For the current track of the playing playlist, playback seeks to the start and the
            // stored progress is zeroed; for any other track only the stored progress is zeroed,
            // which needs the cache service. The list is redrawn when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId);
                    boolean changed = false;
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);

                        // Also reset the playback progress in the cache.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
                        }

                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getCacheKey(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                result = true;
                break;

            // Deletes the track's cached file, directly through the bound cache service or else by
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }
    /**
     * Binds both services and registers the broadcast receivers, then updates the seek bar; every
     * step here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Bind to the service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bravenix.dian.piesesha.mp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache; cacheConnection loads this screen's cache file.
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter cacheFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on every start, matching the unconditional unregister in onStop.
        AudioCacheService.registerAppReceiver(this, cacheLoadedReceiver, cacheFilter);

        if (audioReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.bravenix.dian.piesesha.mp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.bravenix.dian.piesesha.mp3.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.bravenix.dian.piesesha.mp3.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.bravenix.dian.piesesha.mp3.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                AudioCacheService.registerAppReceiver(this, audioReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bravenix.dian.piesesha.mp3.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                AudioCacheService.registerAppReceiver(this, ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bravenix.dian.piesesha.mp3.Audio310119.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                AudioCacheService.registerAppReceiver(this, playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }
    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int id;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    // Permission response handlers
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_WRITE_TO_MEDIA_STORE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSIONS_WRITE_TO_MEDIA_STORE_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSIONS_WRITE_TO_MEDIA_STORE_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        // Done with permission request.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }
    /**
     * Keeps the share item in the toolbar when enabled, and keeps the refresh item only for
     * expandable playlists; a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share button
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Saves the pending fetch item, the track info fields, the dialog's scroll position if it is
     * showing, the refresh flags and the title text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_HTML, lastHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                // The scroll position is read from the live view only while the dialog is open.
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }
    /**
     * Sets up the controls and list, finds activityIndex, restores the saved state, then gets the
     * playlist: from the manager when the playlist is expandable, or built at once from resource
     * arrays otherwise. A load already in progress is left to finish and answer by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio310119_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one set by
            // the stub.
            stub.setInflatedId(View.NO_ID);

            View musicControlView = stub.inflate();
            if (musicControlView == null) {
                // When inflation gives no view the stub is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without null checks in other methods, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If the activity index is not set, get it.
        if (activityIndex == -1) {
            String thisClassName = getClass().getName();
            Resources resources = getResources();
            String[] parentClassNamesArray = resources.getStringArray(R.array.activity_000_classes);
            // Each array entry is prefixed with the package name: entry "X" is compared as
            // "<package>.X" with this class's full name.
            String packagePrefix = getPackageName() + '.';
            String packageClassName;
            int index = -1;
            int length = parentClassNamesArray.length;
            for (int i = 0; i < length; ++i) {
                packageClassName = packagePrefix + parentClassNamesArray[i];
                if (thisClassName.equals(packageClassName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(KEY_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored title is shown at once, before any broadcast or service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        refreshPending = false;

        // If the playlist manager is loading, wait for its result.
        if (!Audio310119_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Start loading the existing playlist, with a maximum age of one day
                // unless track info is being restored.
                long maxAgeMillisec = 0;
                if (!showingTrackInfo && pendingItem == null) {
                    maxAgeMillisec = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAgeMillisec);
            } else {
                // Build the list of audio items for this activity from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio310119/playlist_793806_697570_310119";
                expander.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources resources = getResources();
                String[] paths = resources.getStringArray(R.array.Audio310119_track_files);
                String[] titles = resources.getStringArray(R.array.Audio310119_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio310119_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio310119_track_types);
                expander.setTracks(paths, titles, descriptions, trackTypes);
                expander.refreshType = Playlist.RefreshType.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // With saved state these flags were already restored; on a fresh start they are
            // derived here, and the refresh item is kept for expandable playlists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio310119_PlaylistManager.isExpanding(this)) {
                // Force the activity to show a refresh/progress bar.
                showRefreshAction();
            }
        }

        // Set the media volume for this activity (has no effect on rotary
        // dial or ringer volumes).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout.
        AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Applies the theme colors until a palette swatch arrives through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }
    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (pendingItem != null) {
            pendingItem = null;
        }
        if (audioService != null) {
            audioService = null;
        }
    }
    /**
     * Handles the options menu; any item left with a false result is also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {

        case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track message.
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            result = true;
            break;

        case R.id.refresh:
            {
                // Expand, update and save the local playlist
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

        case R.id.shuffle_mode_on:
            // The shuffle entries leave the result false, so the base class also receives them
            // after the mode is set.
            result = false;
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            result = false;
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.share:
            {
                String playingDescription = "";

                // With a prepared track, the share text comes from the service's now-playing text,
                // unless it is the placeholder, with the URI added for flagged items. Otherwise
                // the playlist's current item is described, and the screen title is the last
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingDescription = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem iTunesItem = audioService.getCurrentItem();
                    if (iTunesItem != null) {
                        boolean isiTunes = iTunesItem.isITunes();
                        if (isiTunes) {
                            if (playingDescription.length() > 0) {
                                playingDescription += ' ';
                            }
                            playingDescription += iTunesItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    playingDescription = describeTrack(selectedItem);
                }

                if (playingDescription.length() == 0) {
                    playingDescription = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingDescription);
                startActivity(shareIntent);
            }
            result = true;
            break;

        // The repeat entries act only with a playlist; without one they go to the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;

        default:
            result = false;
            break;
        }

        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that an instance is being kept over a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
