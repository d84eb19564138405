/*
 * Keeps a per-file table of audio cache maps, with one map current, and runs downloads, saves and
 * loads by starting other services with intents. The results come back as local broadcasts, and
 * the inner receivers fold them into the current map. The receivers then send this service's own
 * broadcasts. Shared state ties the steps together: a static name-to-map table, the current file
 * and its map, timestamps that decide whether a save is needed, guard names that block duplicate
 * loads and saves, and a download counter with its uri set that keeps the service in the
 * foreground. onCreate must run before any broadcast method, because it sets up the broadcast
 * manager they use.
 */
package com.mivorio.dev711371.app852507;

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
 * Bound clients reach this object through the binder returned by onBind. Started clients send
 * action intents that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
  /**
   * Sent by requestSave and matched in onStartCommand, where it leads to saveCache.
   */
  final static private String ACTION_SAVE_CACHE = "com.mivorio.dev711371.app852507.AudioCache.action.SAVE_CACHE";

  /**
   * Name of the file whose map is currentCache. While it is empty, selectFile merges the items
   * gathered so far into the first file chosen, instead of saving them under a name.
   */
  private String currentFileName = "";
  /**
   * Static, so it is shared by every instance and outlives a destroyed service. It is created
   * lazily by registerCache, and getCacheMap returns null until then.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Called after the STATUS_CHANGE broadcast whenever it is non-null.
   */
  private StatusListener externalListener;
  /**
   * Stamped by statusCallback and by loader merges. hasPendingChanges compares it with
   * lastSaveTime.
   */
  private long lastChangeTime;
  /**
   * Set to saveStartTime only when a matching SAVED reply arrives, so a cancelled or failed save
   * leaves changes pending.
   */
  private long lastSaveTime;
  /**
   * Taken when the saver is started, not when it finishes. Example: a change at 100, a save
   * started at 200 and a change at 250 give lastSaveTime 200 on SAVED, and 250 > 200 keeps a save
   * pending.
   */
  private long saveStartTime;
  /**
   * Blocks a second saver for the same name until a reply for it clears this field. onCreate and
   * onDestroy reset it to empty.
   */
  private String savingFileName;
  /**
   * Blocks a second loader for the same name. It is cleared by LOADED, CANCELLED, FILE_NOT_FOUND
   * and ERROR replies that match it.
   */
  private String loadingFileName;
  /**
   * When non-empty, each saver reply starts a loader for it and then clears it. startLoader also
   * clears it once that name is loaded.
   */
  private String pendingFileName = "";
  /**
   * Created lazily by trackDownload and set back to null once it empties, which isTrackedDownload
   * treats as no tracked uris.
   */
  private Set<String> downloadingUris;  // uris with active or just completed downloads that are currently of interest
  /**
   * Raised once per started download in showForeground and lowered by terminal replies. It is
   * clamped at zero, and reaching zero saves and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * Obtained in onCreate and used to post progress updates under the foreground notification id.
   */
  private NotificationManager notificationManager;
  /**
   * One builder is shared, so each progress update changes the same notification's text and bar.
   */
  private NotificationCompat.Builder notificationBuilder;


  /**
   * The four receivers are created and registered in onCreate only while null, and unregistered
   * and nulled in onDestroy.
   */
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * The first constructor argument of every AudioCacheMap built in this class.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Built on first use. The "audio_cache" channel id matches the channel that onCreate creates on
   * Android O and later.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if(notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(
              getApplicationContext(),
              "audio_cache")
              .setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
              .setOngoing(true).setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * ArraySet ignores duplicates, so tracking a uri twice, as a DOWNLOADING reply may do, leaves
   * one entry.
   */
  private void trackDownload(String uri) {
    if(downloadingUris == null) downloadingUris = new ArraySet<>();
    downloadingUris.add(uri);
  }

  /**
   * False when no set exists or the uri is null, which avoids a null lookup.
   */
  final boolean isTrackedDownload(String uri) {
    return downloadingUris != null && uri != null &&
        downloadingUris.contains(uri);
  }

  /**
   * The increment must be matched by exactly one decrement in a receiver. Repeated startForeground
   * calls with the same id replace the one notification.
   */
  private void showForeground(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Attached as the observer of the current map. Each status change stamps lastChangeTime, which
   * makes hasPendingChanges true, then broadcasts STATUS_CHANGE and forwards the change.
   */
  private StatusListener statusCallback = new StatusListener() {
    @Override
    public final void onStatusChanged(String filename, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(filename, status);
      if(externalListener != null) externalListener.onStatusChanged(filename, status);
    }
  };

  /**
   * Given to every map built here. It reports a removal as DELETED, or as an error message naming
   * the path.
   */
  private AudioCacheMap.FileRemovalCallback removalCallback = new AudioCacheMap.FileRemovalCallback() {
        @Override
        public final void onFileRemoved(String key, String path, boolean result) {
          if(result) {
            broadcastDeleted(key, path);
          } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
          }
        }
  };

  /**
   * Built when the instance is created, before onCreate attaches the status observer.
   */
  private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);

  /**
   * Static, so callers without a service reference can still ask for a save. With an instance it
   * saves at once, and only if something changed. Otherwise the service is started with
   * ONLY_IF_CHANGED, and onStartCommand then checks hasPendingChanges and falls back to
   * currentFileName because no FILENAME is given.
   */
  static void requestSave(Context context, AudioCacheService cacheService) {
    if(cacheService != null) {
      // Save now, if need be.
      cacheService.saveIfChanged();
    } else {
      // Ask the service to save, but only if something changed.
      Intent intent = new Intent(ACTION_SAVE_CACHE, null,
          context.getApplicationContext(), AudioCacheService.class);
      intent.putExtra("com.mivorio.dev711371.app852507.extra.ONLY_IF_CHANGED", true);
      context.startService(intent);
    }
  }

  /**
   * Skips the current file and any file flagged not found in preferences. For other files it
   * starts a loader with MERGE_AND_DELETE, whose LOADED reply merges the loaded map into the
   * current one and deletes the saved file.
   */
  public final void preloadCache(String fileName) {
    if (fileName.length() > 0) {
      boolean knownNotFound = false;
      if(fileName != null && fileName.length() > 0) {
        // The same preferences file and "notfound_" key prefix that markNotFound writes.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
          knownNotFound = prefs.getBoolean("notfound_" + fileName, false);
      }
      if (knownNotFound || fileName.equals(currentFileName)) {
        // Nothing to preload - this is the current file or no saved cache was found for it.
      } else {
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.mivorio.dev711371.app852507.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
      }
    }
  }

  /**
   * Empty names are ignored, and the current name changes nothing. The first selection merges the
   * items gathered so far into the chosen file's map. Any later switch first registers and saves
   * the old map under its old name, then selects the new file without a merge.
   */
  public final void selectFile(String fileName) {
    if (fileName.length() > 0) {
      if (currentCache != null) {
        if (fileName.equals(currentFileName)) {
          return;  // current file already set, nothing to do
        }
        if (currentFileName == null || currentFileName.length() <= 0) {
          selectCache(fileName, true);
          return;
        }
        // Immediately save the current cache map so it is available later.
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
      }
      // Also reached when currentCache is null. Then no old map is saved and the new file gets a
      // fresh map.
      selectCache(fileName, false);
    }
  }

  /**
   * A registered map becomes current with its listeners attached, and can first absorb the current
   * items. For an unregistered name, the method makes a map, registers it under the name and
   * starts a loader. currentFileName is set last on both paths.
   */
  private void selectCache(String fileName, boolean merge) {
    AudioCacheMap cacheMap = getCacheMap(fileName);
    if(cacheMap == null) {
      // requested file doesn't currently have a cachemap - initialize a new one, or keep the
      // current one when its items are to be merged
      if(!merge || currentCache == null) currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
      currentCache.observer = statusCallback;
      registerCache(fileName, currentCache);
      // The map is registered and made current at once, so callers can use it while the saved
      // copy loads. LOADED later swaps in the registered map for this name.
      startLoader(fileName);
    } else {
      // Listeners are attached again because onDestroy clears them on every registered map.
      cacheMap.deletionListener = removalCallback;
      cacheMap.observer = statusCallback;
      // Merging is skipped when the map is already current, so a map never merges into itself.
      if(merge && currentCache != null && cacheMap != currentCache) {
        // merge previous items if they don't already exist
        cacheMap.merge(currentCache);
      }
      // switch to and use requested file's cachemap
      currentCache = cacheMap;
    }
    currentFileName = fileName;
  }

  /**
   * Like the accessors below, it reads the current map and has a fallback for when onDestroy has
   * set it to null, here false.
   */
  public final boolean hasCachedFile(final String fromUri) {
    if (currentCache != null) {
      return currentCache.isAvailable(fromUri);
    }
    return false;
  }

  public final String getCacheDirectory() {
    String result = "";
    if(currentCache != null) {
      result = currentCache.getDirectory();
    }
    return result;
  }

  /**
   * Returns -1 when there is no current map.
   */
  @Override
  public final int getProgress(final String fromUri) {
    if(currentCache != null) {
      return currentCache.getProgress(fromUri);
    } else {
      return -1;
    }
  }

  public final void setAvailable(String fromUri, boolean available) {
    if (currentCache != null) {
      currentCache.setAvailable(fromUri, available);
    }
  }

  public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status) {
    if (currentCache != null) {
      currentCache.setProgressAndStatus(fromUri, progress, status);
    }
  }

  public final void setProgress(String fromUri, int progress) {
    if (currentCache != null) {
      currentCache.setProgress(fromUri, progress);
    }
  }

  @Override
  public final CacheItem.CacheState getStatus(final String fromUri) {
    if (currentCache != null) {
      return currentCache.getStatus(fromUri);
    } else {
      return CacheItem.CacheState.NONE;
    }
  }

  public final void setStatus(String fromUri, CacheItem.CacheState currentState) {
    if (currentCache != null) {
      currentCache.setStatus(fromUri, currentState);
    }
  }

  /**
   * Returns an empty path when there is no current map, as getCacheKey does for the key.
   */
  public final String getCachedPath(final String fromUri) {
    if (currentCache != null) {
      return currentCache.getPath(fromUri);
    } else {
      return "";
    }
  }

  public final String getCacheKey(final String toPath) {
    if (currentCache != null) {
      return currentCache.getKey(toPath);
    } else {
      return "";
    }
  }

  /**
   * CacheItem.empty() is the fallback when there is no current map.
   */
  public final CacheItem getCacheItem(final String fromUri) {
    if (currentCache != null) {
      return currentCache.getItem(fromUri);
    } else {
      return CacheItem.empty();
    }
  }

  /**
   * True when the map holds an entry for the uri, whatever its status.
   */
  public final boolean isLoaded(final String fromUri) {
    if (currentCache != null) {
      return currentCache.contains(fromUri);
    }
    return false;
  }

  /**
   * Only QUEUED or DOWNLOADING items are cancelled, and other states are left alone. The current
   * file name goes with the request so that the CANCELLED reply counts as forCorrectCache, and the
   * status change happens when that reply arrives.
   */
  public final void cancelDownload(String fromUri) {
    if(currentCache == null || fromUri == null || fromUri.length() == 0) return;  // invalid arguments
    CacheItem.CacheState status = currentCache.getStatus(fromUri);
    if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
      Intent cancelIntent = new Intent("com.mivorio.dev711371.app852507.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
      cancelIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", fromUri);
      cancelIntent.putExtra("com.mivorio.dev711371.app852507.extra.TIMESTAMP", System.currentTimeMillis());
      cancelIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUDIO_CACHE_FILENAME", currentFileName);
      startService(cancelIntent);
    }
  }


  /**
   * Never overwrites and passes no autoplay intent.
   */
  public final boolean download(String fromUri, boolean autoPlay) {
    return startDownload(fromUri, false, autoPlay,null);
  }

  /**
   * Returns true when the uri is already tracked, when its file is already cached, or when a
   * download starts. It returns false for a null or empty uri, a missing map or no network. The
   * checks run in that order, so a tracked uri returns early even with overwrite set.
   */
  public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
    boolean result = false;
    if(isTrackedDownload(fromUri)) {
      // already downloading
      return true;
    }
    if(currentCache != null && fromUri != null && fromUri.length() > 0) {
      // The available flag alone is not enough. If the file is missing on disk, the method falls
      // through and downloads it again.
      if (!overwrite && currentCache.isAvailable(fromUri)) {
        String cachePath = currentCache.getPath(fromUri);
        File cacheFile = new File(cachePath);
        if (cacheFile.exists()) {
          // Marks a hit READY before the ALREADY_IN_CACHE broadcast.
          currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(fromUri, cachePath);
          return true;
        }
      }
      // Without a network the method returns false and leaves the status unchanged.
      if (NetworkUtils.isNetworkAvailable()) {
        // Immediately update the status.
        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // Create the cache directory if need be.
        File cacheDir = new File(currentCache.getDirectory());
        cacheDir.mkdirs();
        // Create a file pathname to put the downloaded audio item.
        String toPath = currentCache.createPath(fromUri);
        // Record the path in the cache.
        currentCache.setPath(fromUri, toPath);
        // Initiate the download.
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", fromUri);
        // The path just recorded in the map.
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", autoPlay);
        // Lets FileDownloaderReceiver tell whether replies belong to the file that is current when
        // they arrive.
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
          downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.OVERWRITE", false);
        // text/html is sent to the downloader as an unacceptable MIME type.
        ArrayList<String> ignoreMimeTypes = new ArrayList<>();
        ignoreMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev711371.app852507.extra.UNACCEPTABLE_MIME_TYPES", ignoreMimeTypes);
        startService(downloadIntent);
        // The shared builder keeps the file name set by the last progress update. Clearing the
        // content text here keeps a new download from showing the old name. Only a started
        // download enters the foreground state and adds one to activeDownloads.
        showForeground(getNotificationBuilder().setContentText("").build());
        // Tracking after the start makes a repeated request for this uri return true at the top.
        trackDownload(fromUri);
        result = true;
      }
    }
    return result;
  }

  /**
   * Needs a network and an available item. It returns true once those hold, even if the path is
   * empty or the delete is still running. An existing file is deleted by FileDeleteTask, and its
   * callback updates the map and broadcasts the result.
   */
  public final boolean deleteCache(String fromUri) {
    if(currentCache != null &&
       fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable() && currentCache.isAvailable(fromUri)) {
      // Get path of file to delete
      final String fileName = fromUri;
      final String path = currentCache.getPath(fromUri);
      // Captured so the callback updates the map that owned the file, even if selectFile has since
      // switched currentCache.
      final AudioCacheMap cache = currentCache;
      if (path != null && path.length() > 0) {
        File file = new File(path);
        if(file.exists()) {
          FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteComplete(boolean result) {
              if (result) {
                cache.setAvailable(fileName, false);
                cache.setStatus(fileName, CacheItem.CacheState.READY);
                broadcastDeleted(fileName, path);
              } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
              }
            }
          };
          FileDeleteTask task = new FileDeleteTask(callback);
          task.execute(path);
        } else {
          currentCache.setAvailable(fileName, false);
          currentCache.setStatus(fileName, CacheItem.CacheState.READY);
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns null for a null or empty name, or before any map has been registered.
   */
  static public AudioCacheMap getCacheMap(String forFilename) {
    AudioCacheMap result = null;
    if(forFilename != null && forFilename.length() > 0 && cacheMaps != null) {
      result = cacheMaps.get(forFilename);
    }
    return result;
  }

  /**
   * A null map removes the entry. Null or empty names are ignored.
   */
  public static void registerCache(final String fileName, AudioCacheMap map) {
    if(fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(fileName, map);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }

  /**
   * Writes the flag that preloadCache reads. apply() stores it in the background.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      // Save the file name in the shared preferences
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putBoolean("notfound_" + fileName, true);
          edit.apply();
        }
      }
    }
  }

  /**
   * Uses currentCache for the current name and the registered map otherwise. A name with no map
   * makes startSaver do nothing.
   */
  private void saveCache(String forFileName) {
    // Initiate the cache saver, with the map kept for that file.
    startSaver(forFileName, currentFileName.equals(forFileName) ? currentCache : getCacheMap(forFileName));
  }

  /**
   * Ignores empty names and a name already loading. Preload loads in preloadCache start their own
   * loader and do not set loadingFileName.
   */
  final void startLoader(String fileName) {
    if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", fileName);
      loadingFileName = fileName;  // remember the file name
      startService(loaderIntent);
      if (fileName.equals(pendingFileName)) {
        // we've started the pending load, no longer pending
        pendingFileName = "";
      }
    }
  }
  /**
   * Ignores a null map, an empty name and a name already being saved. The map is registered under
   * the name before the saver starts. startForegroundService is used so the save can start even
   * when the app is in the background.
   */
  private void startSaver(String fileName, AudioCacheMap cache) {
    if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(fileName, cache);
      saverIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", fileName);
      savingFileName = fileName;  // remember which file we've queued the save for
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  // Asks AudioCacheUpdater to record a finished download in the cache it belongs to.
  private void requestUpdateDownloaded(String cacheFileName, String key, String path, Intent intent) {
    // All three values must be non-empty or nothing is sent. The download reply's extras, such as
    // AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the cache name, key and path are then
    // set over them.
    if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
        && path != null && !path.isEmpty()) {
      Intent update = new Intent("com.mivorio.dev711371.app852507.AudioCacheUpdater.action.SET_DOWNLOADED", null,
          getApplicationContext(), AudioCacheUpdater.class);
      if (intent != null) update.putExtras(intent.getExtras());
      update.putExtra("com.mivorio.dev711371.app852507.extra.AUDIO_CACHE_FILENAME", cacheFileName);
      update.putExtra("com.mivorio.dev711371.app852507.extra.KEY", key);
      update.putExtra("com.mivorio.dev711371.app852507.extra.PATH", path);
      ContextCompat.startForegroundService(this, update);
    }
  }

  /**
   * Saves only the current file, and only when a change is newer than the start of the last
   * completed save.
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      saveCache(currentFileName);
    }
  }

  /**
   * Both timestamps start at 0, so a new service reports nothing pending until a change is
   * stamped.
   */
  private boolean hasPendingChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Assigned in onCreate. Every broadcast method uses it.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Like the other AudioCache broadcasts, this one is local to the app and carries the default
   * category.
   */
  final void broadcastLoaded(String forFileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", forFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastCancelled(String forFileName) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", forFileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /** Broadcasts a generic error. */
  final void broadcastError( ) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The FILE extra is empty rather than missing, so receivers that read it get "" instead of
    // null.
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastErrorMessage(String fileName, String errorMessage) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE", errorMessage);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILE", fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", fromUri);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Sends the status as its enum name, which receivers must turn back into a CacheState.
   */
  private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.STATUS", status.name());
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILE", uri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastAlreadyInCache(String uri, String toPath) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", uri);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final void broadcastDeleted(String uri, String path) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", uri);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder that wraps this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O, and earlier versions ignore the builder's
    // channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Configure the notification channel.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // Replaces a missing map or the EMPTY map with a fresh map before the observer is attached.
    if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(getDefaultCacheSize(), removalCallback);
    }

    currentCache.observer = statusCallback;

    if(downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver,
            filter);
      }
    }

    if(saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if(saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver,
                filter);
        // The guard names are reset only when their receiver is newly registered.
        savingFileName = "";
      }
    }

    if(loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if(loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver,
                filter);
        loadingFileName = "";
      }
    }

    if(updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if(updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver,
                filter);
      }
    }
  }

  /**
   * Receivers are unregistered first, so a save started below gets no SAVED reply here.
   * saveIfChanged runs before currentCache is cleared, because saveCache reads it.
   */
  @Override
  public void onDestroy() {
    // Unhook our broadcast listeners.
    // Receiver to listen for when downloads have finished
    if(downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    // Receiver to listen for when saves have finished
    if(saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    // Receiver to listen for when loads have finished
    if(loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    // Receiver to listen for when the cache has been updated with a new download item.
    if(updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Save the cache if anything's changed since it was last saved.
    saveIfChanged();

    // Listeners are detached so the maps, which may stay in the static table, no longer call into
    // this destroyed service.
    if(cacheMaps != null) {
      for(AudioCacheMap map : cacheMaps.values()) {
        map.observer = null;
        map.deletionListener = null;
      }
    }
    if(currentCache != null) {
      // Detach the listeners
      currentCache.observer = null;
      currentCache.deletionListener = null;
    }
    // From here on the accessors return their fallbacks.
    currentCache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Return true to tell system to call onRebind() if there are subsequent bindings.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.mivorio.dev711371.app852507.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
      if(fileName == null || fileName.length() == 0) {
        if(currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
      }
      startLoader(fileName);
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
      if(fileName == null || fileName.length() == 0) {
        if(currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
      }
      // Defaults to false, so a save request without this extra always saves.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasPendingChanges()) {
        saveCache(fileName);
      }
    } else if (action.equals("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
      boolean overWrite = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.OVERWRITE", false);
      boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
      PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT");
      startDownload(fromUri, overWrite, autoPlay, autoPlayIntent);
    } else if (action.equals("com.mivorio.dev711371.app852507.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
      deleteCache(fromUri);
    }
    return START_NOT_STICKY;
  }

  /**
   * A reply is handled when its cache name equals currentFileName, or when the current map holds
   * its uri. For each terminal action, a handled uri frees one foreground slot if it was tracked
   * or belongs to the current file.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean forCorrectCache;
      String action = intent.getAction();
      String broadcastFileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.AUDIO_CACHE_FILENAME");
      forCorrectCache = broadcastFileName != null && broadcastFileName.equals(currentFileName);
      if("com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          // DOWNLOADING marks the item, tracks it again in case tracking was lost, and reports the
          // target path.
          if(forCorrectCache || currentCache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.TO_PATH");
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
            trackDownload(fromUri);
            broadcastDownloading(fromUri, toPath);
          }
        }
      }
      if("com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          // DOWNLOADED marks the item available and DOWNLOADED, fires any autoplay intent, updates
          // tracking and broadcasts the result.
          boolean inScope = forCorrectCache || currentCache.contains(fromUri);
          if(inScope) {
            String toPath = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.TO_PATH");
            currentCache.setAvailable(fromUri, true);
            currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
            if (autoPlay) {
              PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT");
              // A cancelled autoplay intent is swallowed, so the download still completes
              // normally.
              if (autoPlayIntent != null) {
                try {
                  autoPlayIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                }
              }
            }
            // Read before the uri is removed, because removing it changes isTrackedDownload.
            boolean wasTracked = forCorrectCache || isTrackedDownload(fromUri);
            if(downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if(downloadingUris.isEmpty()) downloadingUris = null;
            }
            broadcastDownloaded(fromUri, toPath);
            if(wasTracked) {
              activeDownloads--;
              // Example: two downloads give a count of 2. The first DOWNLOADED leaves 1 and stays
              // in the foreground. The second leaves 0, saves, and stopForeground(true) removes
              // the notification.
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A reply tagged with another cache name goes to the updater even when the current map
          // also held the uri and was updated above.
          if(!forCorrectCache) {
            // The download belongs to another cache - let the updater record it there.
            String toPath = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.TO_PATH");
            requestUpdateDownloaded(broadcastFileName, fromUri, toPath, intent);
          }
        }
      }
      if("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          boolean inScope = forCorrectCache || currentCache.contains(fromUri);
          if(inScope) {
            // PROGRESS extras default to 0 and are cast to int for the notification bar.
            long progress = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.TOTAL_BYTES", 0L);
            String toPath = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.TO_PATH");
            String fileName = "";
            if (toPath != null) {
              fileName = toPath;
              // Example: toPath "/a/b/c.mp3" gives "c.mp3". A backslash is looked for only when
              // there is no '/'.
              int lastSlash = fileName.lastIndexOf('/');
              if(lastSlash < 0) lastSlash = fileName.lastIndexOf('\\');
              if(lastSlash >= 0) fileName = fileName.substring(lastSlash + 1);
            }
            Notification notification =
                getNotificationBuilder().setContentText(fileName)
                    .setProgress((int)totalBytes, (int)progress, false).build();
            // Reusing the foreground notification id updates that notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          boolean inScope = forCorrectCache || currentCache.contains(fromUri);
          if(inScope) {
            // CANCELLED sets the status and frees the slot, with no broadcast of its own beyond
            // the status change.
            currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            if(forCorrectCache || isTrackedDownload(fromUri)) {
              if(downloadingUris != null) {
                downloadingUris.remove(fromUri);
                if(downloadingUris.isEmpty()) downloadingUris = null;
              }
              activeDownloads--;
              if(activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      if("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0) {
          boolean inScope = forCorrectCache || currentCache.contains(fromUri);
          if(inScope) {
            // ERROR sets the status and broadcasts the downloader's message, or a generic error
            // when there is none. Neither error broadcast names the file.
            currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              // Pass the downloader's message along.
              broadcastError(errorMessage);
            } else {
              // No message, report a generic error.
              broadcastError();
            }

            if(forCorrectCache || isTrackedDownload(fromUri)) {
              if(downloadingUris != null) {
                downloadingUris.remove(fromUri);
                if(downloadingUris.isEmpty()) downloadingUris = null;
              }
              activeDownloads--;
              if(activeDownloads <= 0) {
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

  /** Handles broadcasts from AudioCacheSaver. */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        // Replies for a file other than the one being saved are ignored. lastSaveTime becomes the
        // time the save started, so changes made while it ran stay pending.
        if(fileName != null && fileName.equals(savingFileName)) {
          lastSaveTime = saveStartTime;
          broadcastSaved(fileName);
          savingFileName = "";
          // Check for queued load request
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending for the next
      // saveIfChanged.
      if("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          broadcastCancelled(fileName);
          savingFileName = "";
          // Check for queued load request
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      if("com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        if(fileName != null && fileName.equals(savingFileName)) {
          // A failed save also leaves lastSaveTime unchanged, and only a generic error is
          // broadcast.
          broadcastError();
          savingFileName = "";
          // Check for queued load request
          if (pendingFileName != null && pendingFileName.length() > 0) {
            startLoader(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  /** Handles broadcasts from AudioCacheLoader. */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Replies from preloadCache carry MERGE_AND_DELETE and fold another file's saved map into
      // the current one. Plain loads finish selecting the current file.
      if("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        if(fileName != null && fileName.length() > 0) {
          boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.MERGE_AND_DELETE", false);
          if (mergeAndDelete) {
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
              // Nothing happens, and LOADED is not broadcast, unless a map is registered under the
              // loaded name.
              AudioCacheMap cacheMap = getCacheMap(fileName);
              if(cacheMap != null) {
                // merge, delete and unregister cached file
                if (cacheMap != null) {
                  cacheMap.deletionListener = removalCallback;
                  cacheMap.observer = statusCallback;
                  // The loaded map absorbs the current items and then becomes current under
                  // currentFileName. The loaded name is removed from the table below.
                  if(cacheMap != currentCache && currentCache != null) {
                    // merge previous items if they don't already exist
                    cacheMap.merge(currentCache);
                  }
                  // switch to the loaded cachemap
                  currentCache = cacheMap;

                  // register the merged cache under the current file name
                  registerCache(currentFileName, currentCache);
                }
                // The saved copy is found in the app's private files directory and deleted in the
                // background. A failed delete is ignored.
                File source = getFileStreamPath(fileName);
                String cachePath = source.getAbsolutePath();
                if (source.exists()) {
                  FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean result) {
                      // Ignore result
                    }
                  };
                  FileDeleteTask task = new FileDeleteTask(callback);
                  task.execute(cachePath);
                }
                // Flagging the name makes preloadCache skip it from now on.
                markNotFound(AudioCacheService.this, fileName);
                if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(fileName);
                }
                // We set the change timestamp so the next save request will save the change.
                // Bumping lastChangeTime makes the next saveIfChanged write the merged map under
                // the current name.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
              }
            }
          } else {
            // A load finished for a file that is no longer current is ignored.
            if (fileName.equals(currentFileName)) {
              // With merge true, items gathered while the load ran are merged into the registered
              // map, unless it is already the current one.
              selectCache(fileName, true);
              if (fileName.equals(pendingFileName)) {
                // the pending load is done, no longer pending
                pendingFileName = "";
              }
              // We set the change timestamp so the next save request will save the change.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      }
      if("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        // Only a reply for the file being loaded counts, and it frees the guard.
        if(fileName != null && fileName.equals(loadingFileName)) {
          broadcastCancelled(fileName);
          loadingFileName = "";
        }
      }
      if("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.MERGE_AND_DELETE", false);
        // A missing saved copy for a preload is only flagged. For a plain load it becomes a
        // generic error, and the current map stays as it is.
        if (mergeAndDelete) {
          // remember that there is no saved cache for this file
          markNotFound(AudioCacheService.this, fileName);
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
      if("com.mivorio.dev711371.app852507.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.MERGE_AND_DELETE", false);
        // Preload failures are silent. Plain load failures broadcast a generic error and free the
        // guard.
        if (mergeAndDelete) {
          // Ignore the error.
        } else {
          if (fileName != null && fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  private void broadcastSaved(String fileName) {
    // Sent when a SAVED reply matches the file being saved.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /** Processes broadcasts from AudioCacheUpdater. */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The updater finished recording a download for another cache. Any autoplay intent is fired
      // and DOWNLOADED is broadcast either way, but only a tracked uri frees a foreground slot.
      if("com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.KEY");
        if(fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.PATH");
          boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
          if (autoPlay) {
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT");
            if (autoPlayIntent != null) {
              try {
                autoPlayIntent.send();
              } catch (PendingIntent.CanceledException ex) {
              }
            }
          }

          if (isTrackedDownload(fromUri)) {
            if(downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if(downloadingUris.isEmpty()) downloadingUris = null;
            }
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
      }
      // Cancelled or failed updates send no broadcast. They only release a tracked uri's
      // foreground slot.
      if("com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isTrackedDownload(fromUri)) {
            if(downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if(downloadingUris.isEmpty()) downloadingUris = null;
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
      if("com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isTrackedDownload(fromUri)) {
            if(downloadingUris != null) {
              downloadingUris.remove(fromUri);
              if(downloadingUris.isEmpty()) downloadingUris = null;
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

  /** Broadcasts an error carrying the given message. */
  private void broadcastError(String errorMessage) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Unlike the two-argument form, this one adds no FILE extra.
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastDownloading(String uri, String toPath) {
    // Sent for each DOWNLOADING reply that is handled, with the uri and its target path.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADING");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", uri);
    broadcastIntent.putExtra("com.mivorio.dev711371.app852507.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

}
