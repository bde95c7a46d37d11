/*
 * Keeps a map of audio source URIs to cache entries and runs the work around it: downloads,
 * deleting cached files, and saving or loading the whole map through separate helper services.
 * Requests come in as start-command actions or direct calls and go to download, deleteCachedFile,
 * saveCache and loadCache. Those start FileDownloader, FileDeleterImpl, AudioCacheSaver or
 * AudioCacheLoader, and three inner receivers turn the helpers' reply broadcasts back into cache
 * updates and outgoing AudioCache broadcasts. The name fields savingFileName, loadingFileName and
 * pendingFileName let a load of a file wait for a save of that same file, and loadedFileName names
 * the file that onDestroy writes back.
 */
package com.bravenix.dian.piesesha.mp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bravenix.dian.piesesha.mp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Doubles as a CacheStore, so each store method simply delegates to whichever map is current in
 * cache, and each returns a neutral value once cache is null.
 */
public class AudioCacheService extends Service
    implements CacheStore {

  /**
   * Set only when a matching LOADED reply arrives, and empty until then; onDestroy passes it to
   * saveCache, which returns at once for an empty name, so a map that was never loaded is not
   * saved.
   */
  String loadedFileName = "";
  /**
   * A load asked for while that same file is being saved; it stays here until a saver reply for
   * that file arrives or a load of it starts.
   */
  String pendingFileName = "";
  /**
   * Replaced by the parceled map on each matching LOADED reply and set to null in onDestroy, which
   * is why every delegate checks it for null.
   */
  CacheStore cache = new AudioCacheMap();
  private final Handler handler;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Outside listener called after the STATUS_CHANGE broadcast; it outlives map replacement because
   * each map's own listener forwards to this field.
   */
  private CacheStore.CacheListener listener;
  private boolean saving;
  /**
   * Name of the save in flight, or "" when none; saver replies carrying any other name are
   * ignored.
   */
  private String savingFileName;
  private boolean loading;
  /**
   * Name of the load in flight, or "" when none; loader replies carrying any other name are
   * ignored.
   */
  private String loadingFileName;

  public AudioCacheService() {
    handler = new Handler();
  }

  /**
   * From API 33 (TIRAMISU) the receiver is registered as not exported, so it gets only broadcasts
   * from this app; older releases use the two-argument form.
   */
  static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    else
      context.registerReceiver(receiver, filter);
  }

  @Override
  public final void setListener(CacheListener cacheListener) {
    listener = cacheListener;
  }

  /**
   * Each setter forwards to the current map; once onDestroy has nulled cache, the update is
   * dropped without any error.
   */
  @Override
  public final void setProgress(String from, int percent) {
    if (cache != null)
      cache.setProgress(from, percent);
  }

  @Override
  public final void setProgressAndStatus(String from, int percent, CacheStatus status) {
    if (cache != null)
      cache.setProgressAndStatus(from, percent, status);
  }

  @Override
  public final void setStatus(String from, CacheStatus status) {
    if (cache != null)
      cache.setStatus(from, status);
  }

  @Override
  public final void setFilePath(String from, String path) {
    if (cache != null)
      cache.setFilePath(from, path);
  }

  @Override
  public final void setDownloaded(String from, boolean downloaded) {
    if (cache != null)
      cache.setDownloaded(from, downloaded);
  }

  @Override
  public final boolean contains(String from) {
    if (cache != null)
      return cache.contains(from);
    else
      return false;
  }

  @Override
  public final boolean isCached(String from) {
    if (cache != null)
      return cache.isCached(from);
    else
      return false;
  }

  /**
   * Without a map the getters fall back to NONE, an empty string or CacheItem.empty(), so callers
   * never get null from this layer.
   */
  @Override
  public final CacheStatus getStatus(String from) {
    if (cache != null)
      return cache.getStatus(from);

    return CacheStatus.NONE;
  }

  @Override
  public final String getFilePath(String from) {
    if (cache != null)
      return cache.getFilePath(from);

    return "";
  }

  @Override
  public final String getFileName(String from) {
    if (cache != null)
      return cache.getFileName(from);

    return "";
  }

  @Override
  public final String generateFileName(String from) {
    if (cache != null)
      return cache.generateFileName(from);

    return "";
  }

  @Override
  public final CacheItem getItem(String from) {
    if (cache != null)
      return cache.getItem(from);

    return CacheItem.empty();
  }

  @Override
  public final String getCacheDirectory() {
    if (cache != null)
      return cache.getCacheDirectory();

    return "";
  }

  /**
   * Returns false for a null or empty URI, a null cache or a network policy refusal; true means a
   * cache hit was reported or a download service was started, not that the file has arrived.
   */
  public final boolean download(String from, boolean overwrite, boolean autoplay) {
    if (cache == null || from == null || from.length() <= 0)
      return false;

    if (!overwrite && cache.isCached(from)) {
      String filePath = cache.getFilePath(from);
      // An entry marked cached whose file has gone from disk falls through to a fresh download.
      if (new File(filePath).exists()) {
        cache.setStatus(from, CacheStatus.READY);
        Intent intent = new Intent();
        intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", from);
        intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH", filePath);
        intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
        return true;
      }
    }

    // The policy is checked only after the cache-hit path, so files already on disk are still
    // reported when the network is not allowed.
    if (!NetworkPolicy.isAllowed())
      return false;

    cache.setStatus(from, CacheStatus.QUEUED);
    File cacheDir = new File(cache.getCacheDirectory());
    // The return value of mkdirs is not checked, so a directory that already exists does not stop
    // the download.
    cacheDir.mkdirs();
    // The generated path is stored in the entry first, and the TO_PATH extra reads it back from
    // the cache.
    String toPath = cache.generateFileName(from);
    cache.setFilePath(from, toPath);
    Intent downloader = new Intent(AudioCacheService.this, FileDownloader.class);
    downloader.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", from);
    downloader.putExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH", cache.getFilePath(from));
    downloader.putExtra("com.bravenix.dian.piesesha.mp3.extra.ACCEPT_HEADER", "audio/*");

    // AUTOPLAY travels to the downloader and comes back in its DOWNLOADED reply, where
    // FileDownloaderReceiver passes it on.
    downloader.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", autoplay);
    // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides whether
    // the cache-hit path above is skipped.
    downloader.putExtra("com.bravenix.dian.piesesha.mp3.extra.OVERWRITE", false);
    ArrayList<String> unacceptableTypesList = new ArrayList<String>();
    unacceptableTypesList.add("text/html");
    downloader.putStringArrayListExtra("com.bravenix.dian.piesesha.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypesList);
    startService(downloader);

    return true;
  }

  /**
   * Generic error with an empty FILE and no ERROR_MESSAGE extra, used when no message is
   * available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * The status is sent as its enum name, so receivers must map the string back to a CacheStatus.
   */
  final void broadcastStatusChange(String from, CacheStatus status) {
    Intent intent = new Intent();
    intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.STATUS", status.name());
    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILE", from);
    sendBroadcast(intent);
  }

  /**
   * Requires the current map to be an AudioCacheMap, as the cast shows. A second save under
   * another name replaces savingFileName, so the reply to the first save is then ignored; example:
   * save "a.dat" is in flight, save "b.dat" starts, and a later SAVED for "a.dat" fails the name
   * match.
   */
  final void saveCache(final String filename) {
    if (filename == null || filename.length() <= 0 || cache == null)
      return;

    if (filename.equals(this.savingFileName))
      return;

    Intent saver = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    saver.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUDIO_CACHE", (AudioCacheMap) cache);
    saver.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME", filename);
    saving = true;
    savingFileName = filename;
    startService(saver);
  }

  final void loadCache(final String filename) {
    if (filename == null || filename.length() <= 0 || cache == null)
      return;

    // Same rule as saveCache: only a repeat of the load in flight is dropped. A load of the file
    // being saved waits for the save; the saver's reply starts it.
    if (filename.equals(this.loadingFileName))
      return;
    // Example: a save of "a.dat" is in flight and LOAD_CACHE asks for "a.dat", so pendingFileName
    // becomes "a.dat"; when the saver replies for "a.dat", savingFileName is cleared first and
    // loadCache("a.dat") then reaches the loader start below.
    if (filename.equals(this.savingFileName)) {
      pendingFileName = filename;
      return;
    }

    Intent loader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    loader.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME", filename);
    loading = true;
    loadingFileName = filename;
    startService(loader);

    // Clears the pending name only when this call is the load that was waiting, so a pending load
    // of another file stays queued.
    if (filename.equals(pendingFileName))
      pendingFileName = "";
  }

  /**
   * Returns false for a null cache, an empty URI, a policy refusal or an entry that is not cached,
   * and true when the path is empty or the entry has been reset. When the file exists, true means
   * only that the delete was started; its outcome comes later through onResult.
   */
  public final boolean deleteCachedFile(final String from) {
    if (cache == null || from == null || from.length() <= 0 || !NetworkPolicy.isAllowed())
      return false;

    if (!cache.isCached(from))
      return false;

    final String filePath = cache.getFilePath(from);

    if (filePath == null || filePath.length() <= 0)
      return true;

    // The deleter gets a single path; one onResult call covers that path.
    String[] filePaths = new String[]{filePath};
    File file = new File(filePath);
    if (file.exists()) {
      new FileDeleterImpl(
          new FileDeleterImpl.DeleteCallback() {
            @Override
            public final void onResult(boolean result) {
              // On success the entry stays in the map: it is marked not downloaded and READY, and
              // DELETED reports both the URI and the removed path.
              if (result) {
                // The service's own setters, as the cache is null once the service is destroyed.
                setDownloaded(from, false);
                setStatus(from, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.DELETED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", from);
                intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH", filePath);
                sendBroadcast(intent);
              } else {
                Intent intent = new Intent();
                String message = getString(R.string.unable_to_delete_file, filePath);
                intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.ERROR");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE", message);
                intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILE", from);
                sendBroadcast(intent);
              }
            }
          })
          .execute(filePaths);
    } else {
      // The file is already gone, so the entry is reset at once; no DELETED broadcast is sent on
      // this path.
      cache.setDownloaded(from, false);
      cache.setStatus(from, CacheStatus.READY);
    }

    return true;
  }

  /**
   * Shared by the saver and loader receivers; it carries only the file name, not which of the two
   * was cancelled.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new ServiceBinder that wraps this service instance.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    // The field initializer already sets a map; this also replaces AudioCacheMap.EMPTY, matched by
    // reference.
    if (cache == null || cache == AudioCacheMap.EMPTY)
      cache = new AudioCacheMap();

    // This forwarding has to be attached to every map that becomes current, which is why the
    // LOADED handler attaches it again.
    cache.setListener(new CacheStore.CacheListener() {
      @Override
      public final void onStatusChanged(String from, CacheStatus status) {
        AudioCacheService.this.broadcastStatusChange(from, status);
        if (listener != null)
          listener.onStatusChanged(from, status);
      }
    });

    // The null checks let each receiver be registered only once per instance, and onDestroy clears
    // them so that a later onCreate registers them again.
    if (downloaderReceiver == null) {
      IntentFilter actionFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADING");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.CANCELLED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        registerAppReceiver(this, downloaderReceiver, actionFilter);
    }

    if (saverReceiver == null) {
      IntentFilter actionFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.SAVED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.CANCELLED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(this, saverReceiver, actionFilter);
        // Registering the saver receiver resets the save state, so a stale name cannot block a
        // first save as a repeat.
        saving = false;
        savingFileName = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter actionFilter = new IntentFilter("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.LOADED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.CANCELLED");
      actionFilter.addAction("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.ERROR");
      actionFilter.addCategory("android.intent.category.DEFAULT");
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(this, loaderReceiver, actionFilter);
        loading = false;
        loadingFileName = "";
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered first, so helper replies that arrive after this point are not
    // delivered to a service whose cache is about to become null.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFileName = "";
    }

    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFileName = "";
    }

    // This must run after savingFileName is reset and before cache is nulled: a matching name
    // would skip it as a repeat, and a null cache makes saveCache return. The saver's reply is no
    // longer received here.
    saveCache(loadedFileName);

    if (cache != null)
      cache.setListener(null);

    // From here on the delegates return their defaults, and download and deleteCachedFile return
    // false.
    cache = null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every path returns START_NOT_STICKY, so the system does not restart the service with a null
    // intent after killing it.
    String action = intent.getAction();
    if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.START"))
      return START_NOT_STICKY;

    if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
      // Example: SAVE_CACHE with no FILENAME extra, or an empty one, saves to the default file
      // name; LOAD_CACHE below uses the same default, so the two pair up.
      saveCache(filename != null && filename.length() != 0 ? filename : "com.bravenix.dian.piesesha.mp3_cache.dat");
    } else if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
      loadCache(filename != null && filename.length() != 0 ? filename : "com.bravenix.dian.piesesha.mp3_cache.dat");
    } else if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.SET_ITEM")) {
    } else {
      if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.DOWNLOAD")) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.bravenix.dian.piesesha.mp3.extra.OVERWRITE", false);
        boolean autoplay = intent.getBooleanExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", false);
        download(from, overwrite, autoplay);
      } else if (action.equals("com.bravenix.dian.piesesha.mp3.AudioCache.action.DELETE")) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        deleteCachedFile(from);
      }
    }

    return START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again to this
    // running instance.
    return true;
  }

  /**
   * Only URIs already present in the map are updated, and broadcasts for unknown URIs are dropped.
   * DOWNLOADING is tested in its own if statement, but an intent has only one action, so at most
   * one branch runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.contains(from)) {
          String toPath = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH");
          cache.setStatus(from, CacheStatus.DOWNLOADING);
          Intent broadcast = new Intent();
          broadcast.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", from);
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH", toPath);
          sendBroadcast(broadcast);
        }
      }

      if ("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.contains(from)) {
          String toPath = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH");
          // The downloaded flag is set before the DOWNLOADED status, so any code reacting to that
          // status change already finds the flag true.
          cache.setDownloaded(from, true);
          cache.setStatus(from, CacheStatus.DOWNLOADED);
          boolean autoplay = intent.getBooleanExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", false);
          Intent broadcast = new Intent();
          broadcast.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.DOWNLOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI", from);
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.TO_PATH", toPath);
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.AUTOPLAY", autoplay);
          sendBroadcast(broadcast);
        }
      } else if ("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.contains(from)) {
          cache.setStatus(from, CacheStatus.CANCELLED);
        }
      } else if ("com.bravenix.dian.piesesha.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
        String from = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FROM_URI");
        if (from != null && from.length() > 0 && cache.contains(from)) {
          cache.setStatus(from, CacheStatus.ERROR);
          String message = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.ERROR");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.ERROR_MESSAGE", message);
            broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILE", from);
            sendBroadcast(broadcast);
          } else {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * All three saver replies end the same way: they clear the save state, then start any load that
   * was waiting. A reply for a name other than savingFileName is ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    public AudioCacheSaverReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME", filename);
          sendBroadcast(broadcast);
          saving = false;
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            // savingFileName is cleared first; otherwise loadCache would see the same name still
            // being saved and queue it as pending again.
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          saving = false;
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      } else if ("com.bravenix.dian.piesesha.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastError();
          saving = false;
          savingFileName = "";
          if (pendingFileName != null && pendingFileName.length() > 0) {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Only replies for loadingFileName count. A CANCELLED or ERROR reply leaves the current map and
   * loadedFileName as they were.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          // this flags the cache as loaded
          loadedFileName = filename;

          // loads it and enforces a new listener
          cache = (AudioCacheMap) intent.getParcelableExtra("com.bravenix.dian.piesesha.mp3.extra.AUDIO_CACHE");
          if (filename.equals(pendingFileName))
            pendingFileName = "";

          // The listener set in onCreate belongs to the map that was just replaced, so the same
          // forwarding is attached to the new object.
          cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheStatus status) {
              broadcastStatusChange(uri, status);
              if (listener != null)
                listener.onStatusChanged(uri, status);
            }
          });

          Intent broadcast = new Intent();
          broadcast.setAction("com.bravenix.dian.piesesha.mp3.AudioCache.broadcast.LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME", filename);
          sendBroadcast(broadcast);

          // The load state is cleared only after the LOADED broadcast has gone out.
          loading = false;
          loadingFileName = "";
        }
      } else if ("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loading = false;
          loadingFileName = "";
        }
      } else if ("com.bravenix.dian.piesesha.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.bravenix.dian.piesesha.mp3.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastError();
          loading = false;
          loadingFileName = "";
        }
      }
    }

  }

}
