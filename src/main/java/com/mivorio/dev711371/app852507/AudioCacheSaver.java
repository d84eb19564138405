/*
 * Serializes a registered cache map to a private file on IntentService's worker thread and
 * broadcasts the outcome under BROADCAST plus the result word. AudioCacheUpdater shares both write
 * and getForegroundNotification, so the two services show one notification under one id. Unlike
 * the loader's reply, this one carries only FILENAME.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;

/**
 * Saves the audio cache map registered under FILENAME to the app's private file of that name,
 * then replies SAVED, CANCELLED or ERROR with FILENAME. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev711371.app852507.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Holding the map's lock during serialization blocks its synchronized setters, so the
            // file gets one consistent snapshot; the transient listener fields are not written.
            synchronized (map) {
                out.writeObject(map);
            }
        }
    }

    /** The notification the cache's foreground services show, on AudioCacheService's channel. */
    static Notification getForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).setOngoing(true).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before any request is handled, so saving shows as a
        // foreground task.
        startForeground(R.id.audio_cache_notification, getForegroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // When no map is registered under the name, nothing is written and the reply stays ERROR.
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev711371.app852507.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
