/*
 * Writes a finished download into a cache that may not be loaded. It prefers the map
 * AudioCacheService holds under the name, so the change reaches the live map. Otherwise it reads
 * the saved file, or starts an empty map of the default size when there is no file. The entry is
 * updated, the whole map is saved with AudioCacheSaver.write, and a broadcast reports the outcome.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in the cache it was started for, when that is not the current one:
 * marks KEY available and DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME (the registered
 * map, else its saved file) and saves it. Replies SAVED, CANCELLED or ERROR with the request's
 * extras. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev711371.app852507.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new map has no listeners, and a loaded one has its transient listeners
                    // null, so only a registered map notifies anyone.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The first setter creates the entry when the uri is new, which can evict the map's
            // oldest entry and delete its file.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev711371.app852507.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            // This also covers InvalidClassException, raised for a saved file that cannot be read
            // as a map.
            result = "ERROR";
        }
        // putExtras returns every request extra, KEY and PATH included, so receivers can tell
        // which download the result is for.
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
