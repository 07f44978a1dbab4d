/*
 * Keeps the in-memory map of cached audio items for the current cache file and runs downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents. Requests arrive either as direct AudioCacheController
 * calls through the binder or as action intents in onStartCommand. The helper services answer with
 * local broadcasts, which the four inner receivers turn into item state changes and re-broadcast
 * as AudioCache events. The shared fields carry the coordination: savingFileName and
 * loadingFileName let only one save or load per name run at a time, lastChangeTime against
 * lastSaveTime decides whether a save is due, and activeDownloads with pendingDownloads decide
 * when the foreground download notification is dropped. A static registry holds maps by cache
 * filename, so code that has only the filename can reach a map through getCache.
 */
package com.calvetia.ustad.DasadLatif;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for handing {@linkplain AudioCacheController} requests and for
 * handling {@linkplain FileDownloader} requests coming from the
 * {@linkplain AudioCacheController}.
 */
public class AudioCacheService extends Service implements AudioCacheController {
  //region Member Variables

  /**
   * Map of all the audio caches.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;

  /**
   * Local broadcast manager object.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Current audio cache filename.
   */
  private String currentFileName = "";

  /**
   * File being saved.
   */
  private String savingFileName;

  /**
   * File being loaded.
   */
  private String loadingFileName;

  /**
   * Temporary holder for filename to be loaded after save request completes.
   */
  private String pendingFileName = "";

  /**
   * Last time the cache was changed.
   */
  private long lastChangeTime;

  /**
   * Last time the cache was saved.
   */
  private long lastSaveTime;

  /**
   * Notification manager object.
   */
  private NotificationManager notificationManager;

  /**
   * Notification builder object.
   */
  private NotificationCompat.Builder notificationBuilder;

  /**
   * Number of active or pending downloads.
   */
  private int activeDownloads;

  /**
   * Collection of pending downloads.
   */
  private Set<String> pendingDownloads;

  /**
   * Optional status change listener.
   */
  private StatusListener statusListener;

  /**
   * Listener for item delete events.
   */
  private AudioCacheMap.DeleteCallback cacheListener = (String fromUri, String deletePath, boolean success) -> {
    // The map reports each delete outcome here: success becomes a DELETED broadcast carrying the
    // item key and path, and failure becomes an ERROR broadcast whose localized message names the
    // path.
    if (success) {
      broadcastDeleted(fromUri, deletePath);
    } else {
      String message = getString(R.string.unable_to_delete_file, deletePath);

      broadcastErrorMessage(fromUri, message);
    }
  };

  /**
   * Cache map of the current file.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

  /**
   * Listener for item status changes.
   */
  private AudioCacheController.StatusListener broadcastingStatusListener = (fromUri, status) -> {
    // Stamping the change time first is what makes hasChangedSinceSave true. For example, with
    // lastSaveTime 1000 and a change at 1500, 1500 > 1000, so the next saveIfChanged writes the
    // file.
    lastChangeTime = System.currentTimeMillis();

    // Every item status change in the current map is re-broadcast as STATUS_CHANGE, whether or not
    // a direct listener is set.
    broadcastStatusChange(fromUri, status);

    // The optional in-process listener is told after the broadcast has gone out, and only when one
    // has been set.
    if (statusListener != null) {
      statusListener.onStatusChanged(fromUri, status);
    }
  };

  /**
   * Broadcast receiver for receiving notifications from the FileDownloader
   * service.
   */
  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Broadcast receiver for receiving notifications from the AudioCacheSaver
   * service.
   */
  private AudioCacheSaverReceiver saverReceiver;

  /**
   * Broadcast receiver for receiving notifications from the AudioCacheLoader
   * service.
   */
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Broadcast receiver for receiving notifications from the AudioCacheUpdater
   * service.
   */
  private AudioCacheUpdaterReceiver updaterReceiver;

  //endregion Member Variables

  //region Lifecycle Methods

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind hands back a LocalBinder wrapping this service, so bound clients call the
    // AudioCacheController methods directly on this instance.
    return new LocalBinder<>(this);
  }

  /**
   * Sets up the notification channel, makes sure a usable cache map carries the status listener,
   * and registers the four local receivers. Each receiver is created only while its field is null,
   * so it is registered once per instance.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Create local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Kept for the progress updates posted from FileDownloaderReceiver under the same id that
    // startForeground uses.
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O, so older versions skip this block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      // The channel is kept quiet: low importance, hidden on the lock screen, and no badge, lights
      // or vibration.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);

      notificationManager.createNotificationChannel(channel);
    }

    // Create cache map
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      // The field initializer already builds a map, so a new one is made here only when the field
      // is null or holds the shared EMPTY instance.
      cacheMap = new AudioCacheMap(cacheListener);
    }

    // Attaching the broadcasting listener is what makes item changes stamp lastChangeTime and
    // reach other components.
    cacheMap.statusListener = broadcastingStatusListener;

    // Create local broadcast receiver for FileDownloader service
    if (downloaderReceiver == null) {
      // Listens for the five FileDownloader outcomes: started, finished, progress, cancelled and
      // error.
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.DOWNLOADED");

      filter.addAction("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null) {
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // process arrive here.
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }

    // Create receiver for updated notifications from the AudioCacheSaver service
    if (saverReceiver == null) {
      // Listens for the saver's SAVED, CANCELLED and ERROR replies, which release the
      // savingFileName guard.
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.SAVED");

      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);

        // Starting with an empty savingFileName leaves startSaver's duplicate guard open for the
        // first save.
        savingFileName = "";
      }
    }

    // Create receiver for updated notifications from the AudioCacheLoader service
    if (loaderReceiver == null) {
      // Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies.
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.LOADED");

      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);

        // Starting with an empty loadingFileName leaves loadFile's duplicate guard open for the
        // first load.
        loadingFileName = "";
      }
    }

    // Create receiver for updated notifications from the AudioCacheUpdater service
    if (updaterReceiver == null) {
      // Listens for the updater's replies about downloads recorded into a cache file other than
      // the current one.
      IntentFilter filter = new IntentFilter("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.SAVED");

      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Dispatches on the intent action. START and SET_ITEM do nothing beyond making sure the service
   * is running, and an unknown action falls through to the return.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.START")) {
      // Nothing to do
    } else if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.SAVE_CACHE")) {
      // Without a FILENAME extra the current file is used. If both are empty, startSaver's guard
      // drops the request.
      String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }

      // force is the inverse of ONLY_IF_CHANGED, so a request without that extra always saves,
      // while one with it set saves only when hasChangedSinceSave is true.
      boolean force = !intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.ONLY_IF_CHANGED", false);

      if (force || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.LOAD_CACHE")) {
      // Same fallback to the current file as for saving. An empty result, or a name already being
      // loaded, is ignored by loadFile.
      String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

      if (filename == null || filename.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          filename = currentFileName;
        }
      }

      loadFile(filename);
    } else if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.SET_ITEM")) {
      // Nothing to do
    } else if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");
      // OVERWRITE and AUTOPLAY default to false when the extras are absent. The autoplay
      // PendingIntent may be null.
      boolean overwrite = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT");

      startDownload(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.calvetia.ustad.DasadLatif.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

      // The boolean result is not used on this path. The outcome reaches listeners through
      // broadcasts only.
      deleteFile(fromUri);
    }

    // START_NOT_STICKY tells the platform not to recreate the service after it is killed just to
    // redeliver intents.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  /**
   * Receivers are removed first, then a due save is started, and only then is the map released.
   * The save must run before cacheMap is nulled because startSaver needs a non-null map.
   */
  @Override
  public void onDestroy() {
    // Destroy local broadcast receiver for FileDownloader service
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);

      downloaderReceiver = null;
    }

    // Destroy receiver for saved notifications from the AudioCacheSaver service
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);

      saverReceiver = null;
      // Clearing savingFileName here means the saveIfChanged below is not blocked by an earlier
      // save of the same file that is still marked in progress.
      savingFileName = "";
    }

    // Destroy receiver for updated notifications from the AudioCacheLoader service
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);

      loaderReceiver = null;
      loadingFileName = "";
    }

    // Destroy receiver for updated notifications from the AudioCacheUpdater service
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);

      updaterReceiver = null;
    }

    // Save cache if changed
    saveIfChanged();

    // The map may remain in the static registry after this service is gone. Detaching the
    // callbacks stops it from calling into this destroyed instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteCallback = null;
    }

    cacheMap = null;

    // The map is already null when the superclass runs, so the accessors return their empty
    // defaults from here on.
    super.onDestroy();
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the platform to call onRebind, rather than onBind, when clients bind
    // again later.
    return true;
  }

  //endregion Lifecycle Methods

  //region AudioCacheController Methods

  @Override
  public void switchFile(String filename) {
    // The name must not be null, since length() is called on it. An empty name is ignored.
    if (filename.length() > 0) {
      if (cacheMap != null) {
        // Switching to the file already current does nothing, so the map is not registered, saved
        // or reloaded.
        if (filename.equals(currentFileName)) {
          return;
        }

        // When a current file exists, its map is registered under the old name and saved before
        // the switch, and the new file then gets its own map without merging. On the first switch,
        // with no current file, the existing unsaved items are instead merged into the new file's
        // cache.
        if (currentFileName != null && currentFileName.length() > 0) {
          registerCache(currentFileName, cacheMap);
          saveCache(currentFileName);
        } else {
          setCurrentFile(filename, true);

          return;
        }
      }

      // Also reached when cacheMap is null, in which case setCurrentFile builds a fresh map
      // whatever the merge flag says.
      setCurrentFile(filename, false);
    }
  }

  @Override
  public void loadIfPresent(String filename) {
    // The name must not be null. An empty name, a name flagged not found, or the current file name
    // all start nothing.
    if (filename.length() > 0) {
      boolean markedNotFound = false;

      if (filename.length() > 0) {
        // Uses the same preferences file that markFileNotFound writes, so a file once reported
        // missing is not requested again.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
          // Defaults to false, so a name that was never flagged goes ahead and loads.
          markedNotFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }

      if (!markedNotFound) {
        if (!filename.equals(currentFileName)) {
          // MERGE_AND_DELETE marks this as an import request. The loader's LOADED reply carrying
          // that flag folds the loaded items into the current map and deletes the source file, in
          // AudioCacheLoaderReceiver.
          Intent startIntent = new Intent(this, AudioCacheLoader.class);

          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.MERGE_AND_DELETE", true);

          // Start external service
          startService(startIntent);
        }
      }
    }
  }

  @Override
  public CacheItem getItem(String fromUri) {
    // After onDestroy nulls the map, each query returns a neutral value (an empty item, false or
    // an empty path) instead of failing.
    return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
  }

  @Override
  public boolean isTracked(String fromUri) {
    return cacheMap != null ? cacheMap.isTracked(fromUri) : false;
  }

  @Override
  public boolean isStored(String fromUri) {
    return cacheMap != null ? cacheMap.isStored(fromUri) : false;
  }

  @Override
  public String getFilePath(String fromUri) {
    return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
  }

  @Override
  public boolean download(String fromUri) {
    // A plain download never overwrites or autoplays.
    return startDownload(fromUri, false, false, null);
  }

  @Override
  public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A second request for a uri still in pendingDownloads is treated as accepted, and no second
    // download starts.
    if (isPending(fromUri)) {
      return true;
    } else {
      if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
        // Unless overwrite is set, an item marked stored whose file still exists is set READY and
        // announced as ALREADY_IN_CACHE. An item marked stored whose file is gone falls through
        // and is downloaded again.
        if (!overwrite) {
          if (cacheMap.isStored(fromUri)) {
            String toPath = cacheMap.getFilePath(fromUri);

            if (new File(toPath).exists()) {
              cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

              Intent intent = new Intent();

              intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.ALREADY_IN_CACHE");
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
              intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH", toPath);

              localBroadcastManager.sendBroadcast(intent);

              return true;
            }
          }
        }

        // A download starts only when CachePrefs reports the cache available. Otherwise the method
        // returns false and nothing changes.
        if (CachePrefs.isCacheAvailable()) {
          Notification notification = getNotificationBuilder()
              .setContentText("")
              .build();

          // Counts downloads in flight. The receivers decrement it and drop the foreground
          // notification at zero. With two downloads the count is 2: the first DOWNLOADED brings
          // it to 1 and the notification stays, and the second brings it to 0, which triggers
          // saveIfChanged and stopForeground.
          activeDownloads++;

          // Every download uses the same notification id, so a single notification stands for all
          // of them and progress posts replace it.
          startForeground(R.id.audio_download_notification, notification);

          // QUEUED holds until the downloader's DOWNLOADING broadcast moves the item on.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

          // Create audio folder if it does not exist
          new File(cacheMap.getDirectory()).mkdirs();

          // The file name is recorded in the map before getFilePath is read for TO_PATH below, so
          // the path passed on reflects it.
          String fileName = cacheMap.createFileName(fromUri);

          cacheMap.setFileName(fromUri, fileName);

          Intent startIntent = new Intent(this, FileDownloader.class);

          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH", cacheMap.getFilePath(fromUri));
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.ACCEPT_HEADER", "audio/*");
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", autoplay);
          // Tags the download with the current cache file name. FileDownloaderReceiver compares
          // this tag with currentFileName to decide whether the reply belongs to the current map
          // or must go to AudioCacheUpdater.
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME", currentFileName);
          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TIMESTAMP", System.currentTimeMillis());

          if (autoplayIntent != null) {
            startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT", autoplayIntent);
          }

          startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.OVERWRITE", false);

          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

          unacceptableMimeTypes.add("text/html");

          startIntent.putStringArrayListExtra("com.calvetia.ustad.DasadLatif.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

          // Start external service
          startService(startIntent);

          // Recorded after the downloader is started, so a repeat request for this uri returns
          // early at the isPending check.
          addPending(fromUri);

          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void cancelDownload(String fromUri) {
    // Only items that are QUEUED or DOWNLOADING get a CANCEL request. The resulting status change
    // arrives later through the downloader's CANCELLED broadcast.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      CacheItem.CacheState status = cacheMap.getStatus(fromUri);

      if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
        // The cancel carries the same uri and cache file tag as the download, so the downloader's
        // reply is routed the same way.
        Intent startIntent = new Intent("com.calvetia.ustad.DasadLatif.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
        startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TIMESTAMP", System.currentTimeMillis());
        startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME", currentFileName);

        // Start external service
        startService(startIntent);
      }
    }
  }

  @Override
  public boolean deleteFile(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      if (CachePrefs.isCacheAvailable()) {
        if (cacheMap.isStored(fromUri)) {
          String path = cacheMap.getFilePath(fromUri);

          // If path is empty
          if (path == null || path.length() == 0) {
            // A stored item with no path counts as deleted, and nothing is changed or broadcast.
            return true;
          }

          if (new File(path).exists()) {
            // The delete runs in a FileDeleteTask. On success the item is unmarked, set READY and
            // announced as DELETED. On failure an ERROR with the path is broadcast and the item
            // stays marked stored.
            FileDeleteTask task = new FileDeleteTask((success) -> {
              if (success) {
                cacheMap.setCached(fromUri, false);

                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                broadcastDeleted(fromUri, path);
              } else {
                String message = getString(R.string.unable_to_delete_file, path);

                broadcastErrorMessage(fromUri, message);
              }
            });

            task.execute(path);
          } else {
            // Assume success
            cacheMap.setCached(fromUri, false);

            // Set cache state
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          }

          return true;
        }
      }
    }

    return false;
  }

  @Override
  public void setCached(String fromUri, boolean cached) {
    // These setters only forward to the map. Calls made after onDestroy are dropped because the
    // map is null.
    if (cacheMap != null) {
      cacheMap.setCached(fromUri, cached);
    }
  }

  @Override
  public void setStatus(String fromUri, CacheItem.CacheState status) {
    if (cacheMap != null) {
      cacheMap.setStatus(fromUri, status);
    }
  }

  @Override
  public void setProgress(String fromUri, int position) {
    if (cacheMap != null) {
      cacheMap.setProgress(fromUri, position);
    }
  }

  //endregion AudioCacheController Methods

  //region Methods

  /**
   * Registers the given audio cache map in the cache registry.
   *
   * @param filename Filename.
   * @param cacheMap Audio cache map.
   */
  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    // The registry is static, so it is shared by every instance and outlives any one service. An
    // empty name is ignored, and a null map removes the entry, because ConcurrentHashMap rejects
    // null values.
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<>();
      }

      if (cacheRegistry != null) {
        if (cacheMap != null) {
          cacheRegistry.put(filename, cacheMap);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }

  /**
   * Retrieves the named audio cache map from the cache registry.
   *
   * @param filename Filename.
   * @return Returns the named audio cache map from the cache registry.
   * {@code null} if the file could not be found in the registry.
   */
  public static AudioCacheMap getCache(String filename) {
    // Returns null for an empty name, an empty registry, or a name never registered.
    AudioCacheMap map = null;

    if (filename != null && filename.length() > 0) {
      if (cacheRegistry != null) {
        map = cacheRegistry.get(filename);
      }
    }

    return map;
  }

  /**
   * Saves the cache.
   *
   * @param filename Name of the file name to which the cache should be saved.
   */
  private void saveCache(String filename) {
    // The request may be dropped by startSaver's guard when this name is already being saved.
    startSaver(filename, cacheMap);
  }

  /**
   * Saves the cache if it has been changed since the last save operation.
   */
  private void saveIfChanged() {
    // If cache has changed
    if (hasChangedSinceSave()) {
      // Always targets the current file, so with no current file startSaver drops the request.
      startSaver(currentFileName, cacheMap);
    }
  }

  /**
   * Changes currently registered file.
   *
   * @param filename Name of the file to set as current.
   * @param merge    {@code true} if the current cache is to be merged into the
   *                 registered cache of the named file.
   *                 {@code false} otherwise.
   */
  private void setCurrentFile(String filename, boolean merge) {
    // With no registered map, a new map is built unless merge is requested and a map exists; it is
    // registered under the name and filled by a load from disk. With a registered map, that map is
    // adopted and, when merging, absorbs the current one. For example, the first switchFile with
    // unsaved items keeps those items, registers them under the new name, and starts the load.
    AudioCacheMap map = getCache(filename);

    if (map == null) {
      // Merging the current cache into a new one keeps the current cache
      if (!merge || cacheMap == null) {
        cacheMap = new AudioCacheMap(cacheListener);
      }

      cacheMap.statusListener = broadcastingStatusListener;

      registerCache(filename, cacheMap);

      // The load runs in AudioCacheLoader. Its LOADED reply for this name calls setCurrentFile
      // again with merge, which then takes the registry branch.
      loadFile(filename);
    } else {
      // An adopted map may have been built elsewhere, so it is given this service's callbacks
      // before it becomes current.
      map.deleteCallback = cacheListener;
      map.statusListener = broadcastingStatusListener;

      // The direction is map.merge(cacheMap): the registered map receives the current one. The
      // check skips merging a map into itself.
      if (merge && cacheMap != null && map != cacheMap) {
        map.merge(cacheMap);
      }

      cacheMap = map;
    }

    // Assigned last, so a later switchFile to the same name returns early, and download tags and
    // saves use the new name.
    currentFileName = filename;
  }

  /**
   * Starts the {@linkplain AudioCacheSaver} service, if it is not already
   * running.
   *
   * @param filename Name of the audio cache file to save.
   * @param map      Audio file cache map.
   */
  private void startSaver(String filename, AudioCacheMap map) {
    // Only one save per name runs at a time. A request for the name in savingFileName is dropped
    // until SAVED, CANCELLED or ERROR clears it. A different name replaces the guard: saving "a"
    // and then "b" before a reply makes a SAVED reply for "a" no longer match, so it is ignored
    // and lastSaveTime is not updated.
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);

      // The map is registered before the saver starts, so getCache(filename) returns the map to be
      // written.
      registerCache(filename, map);

      intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);

      savingFileName = filename;

      startService(intent);
    }
  }

  /**
   * Starts the {@linkplain AudioCacheLoader} service, if it is not already
   * running.
   *
   * @param filename Name of the audio cache file to load.
   */
  final void loadFile(String filename) {
    // Same single-flight rule as saving. loadingFileName is cleared by a non-merge LOADED for the
    // current file, or by a CANCELLED, FILE_NOT_FOUND or ERROR reply that matches it.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);

      intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);

      loadingFileName = filename;

      startService(intent);

      // Clear the pending load request for this file
      if (filename.equals(pendingFileName)) {
        pendingFileName = "";
      }
    }
  }

  private boolean hasChangedSinceSave() {
    // Uses a strict comparison, and both times start at 0, so a fresh service reports no change
    // until some item changes.
    return lastChangeTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // The builder is created once and reused. Because NotificationCompat.Builder is mutable, text
    // and progress set for one notification carry over to later builds until they are set again.
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  /**
   * Sends an intent to broadcast audio item status changes.
   *
   * @param filename Key of the changed item.
   * @param status   New status to broadcast.
   */
  private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
    // The status travels as the enum name string, and the item key travels under the FILE extra.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.STATUS", status.name());
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILE", filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an intent to broadcast LOADED messages.
   */
  final void broadcastLoaded(String filename) {
    // Announces a completed load under the cache file name.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an intent to broadcast DOWNLOADED messages.
   */
  final void broadcastDownloaded(String fromUri, String toPath) {
    // Used both for downloads finishing into the current map and for those recorded by the updater
    // into another cache file.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an intent to broadcast DELETED messages.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    // Carries the item key and the path of the removed file.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH", toPath);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an intent to broadcast CANCELLED messages.
   */
  final void broadcastCancelled(String filename) {
    // Sent when a save is cancelled, and when a matching load is cancelled.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends an intent to broadcast ERROR messages.
   */
  final void broadcastError() {
    // The generic error carries an empty FILE and no ERROR_MESSAGE extra, which lets listeners
    // tell it apart from broadcastErrorMessage.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILE", "");

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Broadcasts an error message.
   *
   * @param fromUri      Key of the {@linkplain CacheItem}.
   * @param errorMessage Error message.
   */
  final void broadcastErrorMessage(String fromUri, String errorMessage) {
    // Uses the same ERROR action as broadcastError, but fills in the message and the item key.
    Intent intent = new Intent();

    intent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILE", fromUri);

    localBroadcastManager.sendBroadcast(intent);
  }

  private void addPending(String fromUri) {
    // The set is created on first use and set back to null once it empties, so a null set means
    // nothing is pending. Adding a uri that is already present changes nothing.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }

    pendingDownloads.add(fromUri);
  }

  final boolean isPending(String fromUri) {
    // A null set or a null uri both count as not pending.
    return pendingDownloads != null ? fromUri != null ? pendingDownloads.contains(fromUri) : false : false;
  }

  /**
   * Sets the not found marker for the file having the given name. This is to
   * prevent attempted reload of non-existent files.
   *
   * @param context  Context to use when accessing the preferences database.
   * @param filename Filename to mark.
   */
  private static void markFileNotFound(Context context, String filename) {
    // The flag goes into the same preferences that loadIfPresent reads. apply writes in the
    // background. Nothing in this class clears the flag, so a marked name is skipped by
    // loadIfPresent from then on.
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  //endregion Methods

  //region Inner Classes

  /**
   * Broadcast receiver for receiving notifications from the FileDownloader
   * service.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * A reply counts as the current file's when its cache tag equals currentFileName. Items from
     * other files are still updated in the current map when that map tracks their uri.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String audioCacheFilename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME");

      boolean currentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

      // This check stands apart from the else-if chain that starts at DOWNLOADED, but the actions
      // are distinct, so at most one branch runs.
      if ("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

        // If key is specified
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isTracked(fromUri)) {
            // Download started

            String toPath = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH");

            // The item moves from QUEUED to DOWNLOADING, and is added to the pending set in case
            // the download was started outside startDownload.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

            addPending(fromUri);

            Intent downloadingIntent = new Intent();

            downloadingIntent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH", toPath);

            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      if ("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

        // If key is specified
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isTracked(fromUri)) {
            String toPath = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH");

            // The item is marked stored before the DOWNLOADED status goes out, so listeners
            // reacting to the status already see it cached.
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", false);

            // The autoplay PendingIntent fires only when the download asked for it. A cancelled
            // PendingIntent is ignored.
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT");

              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  // Ignored
                }
              }
            }

            boolean pendingAction = false;

            // Decided before the uri is removed from the pending set below, which would otherwise
            // make isPending false.
            if (currentFile || isPending(fromUri)) {
              pendingAction = true;
            }

            // In this branch the uri leaves the pending set whether or not pendingAction was set.
            // An emptied set goes back to null.
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // Broadcast downloaded notification
            broadcastDownloaded(fromUri, toPath);

            // If pending task completions
            if (pendingAction) {
              // The counter is clamped at zero. When the last download ends, a due save is started
              // and the foreground notification is removed (true removes it).
              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }

          // Download belongs to another cache file, so let the updater record it there
          if (!currentFile) {
            // A download tagged with another cache file is passed to AudioCacheUpdater along with
            // all of the original extras, plus the KEY and PATH it reads. Its reply is handled by
            // AudioCacheUpdaterReceiver. This step also runs when the current map tracked the uri
            // and was already updated above.
            String toPath = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH");

            if (audioCacheFilename != null && !audioCacheFilename.isEmpty()) {
              if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                  Intent startIntent = new Intent("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                  if (intent != null) {
                    startIntent.putExtras(intent.getExtras());
                  }

                  startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                  startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.KEY", fromUri);
                  startIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.PATH", toPath);

                  // Start background service
                  AudioCacheService.this.startService(startIntent);
                }
              }
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

        // If key is specified
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isTracked(fromUri)) {
            // Byte counts default to 0 when the downloader leaves them out.
            long progress = intent.getLongExtra("com.calvetia.ustad.DasadLatif.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.calvetia.ustad.DasadLatif.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.TO_PATH");
            String filename = "";

            if (toPath != null) {
              filename = toPath;

              // Keeps only the last path segment, trying '/' first and then '\'. For example,
              // "/data/audio/a1.mp3" becomes "a1.mp3", and a path with no separator is used whole.
              int pos = filename.lastIndexOf('/');

              if (pos < 0) {
                pos = filename.lastIndexOf('\\');
              }

              if (pos >= 0) {
                filename = filename.substring(pos + 1);
              }
            }

            // The long byte counts are cast to int, so sizes above Integer.MAX_VALUE wrap around
            // in the progress bar.
            Notification notification = getNotificationBuilder()
                .setContentText(filename)
                .setProgress((int) total, (int) progress, false)
                .build();

            // Posting under the foreground id replaces the shared download notification, not a new
            // one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

        // If key is specified
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isTracked(fromUri)) {
            // Cancelled items keep the CANCELLED status. The pending slot and counter are released
            // only when the reply belongs to the current file or the uri was pending.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

            boolean pendingAction = false;

            if (currentFile || isPending(fromUri)) {
              pendingAction = true;
            }

            // If pending task completion
            if (pendingAction) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);

                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FROM_URI");

        // If key is specified
        if (fromUri != null && fromUri.length() > 0) {
          if (currentFile || cacheMap.isTracked(fromUri)) {
            // On error the status changes first. The downloader's message is re-broadcast when it
            // has one, and the generic error is sent otherwise.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

            boolean pendingAction = false;

            if (currentFile || isPending(fromUri)) {
              pendingAction = true;
            }

            // Get error message from the intent
            String errorMessage = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.ERROR_MESSAGE");

            // An empty message counts as none, so the generic error is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastErrorMessage(fromUri, errorMessage);
            } else {
              broadcastError();
            }

            // If pending task completion
            if (pendingAction) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);

                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfChanged();

                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver for receiving notifications from the
   * AudioCacheSaver service.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Only the reply for the name held in savingFileName counts. lastSaveTime takes the time the
      // reply arrives, so any change stamped before that moment counts as saved.
      if ("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

        if (filename != null && filename.equals(savingFileName)) {
          lastSaveTime = System.currentTimeMillis();

          // Broadcast notification
          Intent savedIntent = new Intent();

          savedIntent.setAction("com.calvetia.ustad.DasadLatif.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME", filename);

          localBroadcastManager.sendBroadcast(savedIntent);

          // Clearing the guard lets the next save of any name start.
          savingFileName = "";

          // If file being loaded is pending
          if (pendingFileName != null) {
            if (pendingFileName.length() > 0) {
              // Start loading pending file
              loadFile(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

        if (filename != null && filename.equals(savingFileName)) {
          // A cancelled save leaves lastSaveTime unchanged, so hasChangedSinceSave stays true and
          // a later saveIfChanged tries again.
          broadcastCancelled(filename);

          savingFileName = "";

          // If file being loaded is pending
          if (pendingFileName != null) {
            if (pendingFileName.length() > 0) {
              // Start loading pending file
              loadFile(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

        if (filename != null && filename.equals(savingFileName)) {
          // A failed save likewise leaves lastSaveTime alone, and it still releases the guard and
          // any pending load.
          broadcastError();

          savingFileName = "";

          // If file being loaded is pending
          if (pendingFileName != null) {
            if (pendingFileName.length() > 0) {
              // Start loading pending file
              loadFile(pendingFileName);

              pendingFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Broadcast receiver for receiving notifications from the
   * AudioCacheLoader service.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

        if (filename != null && filename.length() > 0) {
          // Two modes share LOADED. With MERGE_AND_DELETE a separate file is imported into the
          // current map; without it the loaded file becomes the current cache.
          boolean mergeAndDelete = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.MERGE_AND_DELETE", false);

          if (mergeAndDelete) {
            if (filename != null && filename.length() > 0) {
              // If target file is not the current file
              if (!filename.equals(currentFileName)) {
                AudioCacheMap cache = getCache(filename);

                if (cache != null) {
                  if (cache != null) {
                    cache.deleteCallback = cacheListener;
                    cache.statusListener = broadcastingStatusListener;

                    // If current cache is initialised
                    if (cache != cacheMap && cacheMap != null) {
                      cache.merge(cacheMap);
                    }

                    cacheMap = cache;

                    // Re-registering under the current name keeps the registry pointing at the
                    // merged map. An empty current name is ignored by registerCache.
                    registerCache(currentFileName, cacheMap);
                  }

                  // getFileStreamPath resolves the name inside the app's private files directory,
                  // where the imported cache file lives.
                  File deleteFile = getFileStreamPath(filename);
                  String deletePath = deleteFile.getAbsolutePath();

                  // If delete target file exists
                  if (deleteFile.exists()) {
                    // Delete the file
                    FileDeleteTask task = new FileDeleteTask(success -> {
                      if (success) {
                        // Broadcast status change
                        broadcastStatusChange(deletePath, CacheItem.CacheState.READY);
                      } else {
                        String message = getString(R.string.unable_to_delete_file, deletePath);

                        broadcastErrorMessage(deletePath, message);
                      }
                    });

                    task.execute(deletePath);
                  }

                  // The name is marked not found even when the file was absent or its delete is
                  // still running, so loadIfPresent never imports it again.
                  markFileNotFound(AudioCacheService.this, filename);

                  // Unregister the file from the registry
                  if (filename != null && filename.length() > 0) {
                    if (cacheRegistry != null) {
                      // The imported name is dropped from the registry, so a later getCache for it
                      // returns null.
                      cacheRegistry.remove(filename);
                    }
                  }

                  // Stamping a change makes the next saveIfChanged write the merged items to the
                  // current file.
                  lastChangeTime = System.currentTimeMillis();

                  broadcastLoaded(filename);
                }
              }
            }
          } else {
            // If target file is the current file
            if (filename.equals(currentFileName)) {
              // Switch to the loaded cache, merging the current one into it
              setCurrentFile(filename, true);

              if (filename.equals(pendingFileName)) {
                // Cancel pending file change
                pendingFileName = "";
              }

              // Stamping the change makes the merged result eligible for saving.
              lastChangeTime = System.currentTimeMillis();

              broadcastLoaded(filename);

              loadingFileName = "";
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");

        // Only a cancel for the load in flight is reported, and it clears the guard.
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);

          loadingFileName = "";
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.MERGE_AND_DELETE", false);

        // A missing import source is only flagged, so loadIfPresent skips it later. A missing
        // regular load is reported as an error and releases the guard.
        if (mergeAndDelete) {
          markFileNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();

            loadingFileName = "";
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.MERGE_AND_DELETE", false);

        // Errors from imports are dropped silently. Only an error for the regular load in flight
        // is reported.
        if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
          broadcastError();

          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Broadcast receiver for receiving notifications from the AudioCacheUpdater
   * service.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // The updater reports the item under KEY and PATH, not the downloader's FROM_URI and
        // TO_PATH.
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.KEY");

        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.PATH");

          boolean autoplay = intent.getBooleanExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY", false);

          // Autoplay is read from the reply, which runs the autoplay request for downloads
          // recorded into another cache file.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvetia.ustad.DasadLatif.extra.AUTOPLAY_INTENT");

            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // Ignored
              }
            }
          }

          boolean pendingAction = false;

          if (isPending(fromUri)) {
            pendingAction = true;
          }

          // DOWNLOADED is broadcast either way. Only a uri still pending also frees its slot and
          // decrements the counter, with the same save and stopForeground at zero.
          if (pendingAction) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // Broadcast downloaded notification
            broadcastDownloaded(fromUri, toPath);

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.KEY");

        // A cancelled update sends no broadcast. It only releases the pending slot and the counter
        // for a pending uri.
        if (fromUri != null && fromUri.length() > 0) {
          boolean pendingAction = false;

          if (isPending(fromUri)) {
            pendingAction = true;
          }

          if (pendingAction) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      } else if ("com.calvetia.ustad.DasadLatif.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.calvetia.ustad.DasadLatif.extra.KEY");

        // A failed update is handled like a cancel: no broadcast, only release of a pending uri's
        // slot and the counter.
        if (fromUri != null && fromUri.length() > 0) {
          boolean pendingAction = false;

          if (isPending(fromUri)) {
            pendingAction = true;
          }

          if (pendingAction) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);

              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }

  //endregion Inner Classes
}
