/*
 * Copies one audio track into the public folder for its sound type and makes it the device default
 * for that type, working on the IntentService worker thread. The track is read through open, which
 * tries the app's assets, a file on the device, the audio cache and finally the network, in that
 * order. Any failure becomes a local ERROR broadcast with the exception's message.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it to the shared folder
 * of that kind of sound and sets it with RingtoneManager. Replies RINGTONE_SET or ERROR (with
 * ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev711371.app852507.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // Alarm and notification types get their own folders; any other type value goes to the
            // ringtones folder.
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(kind);
            // The result of mkdirs is not checked; a missing folder shows up as a failure to open
            // the output file, which ends in ERROR.
            directory.mkdirs();
            // Local tracks keep their file name, and for remote ones URLUtil.guessFileName derives
            // a name from the URL; a file of the same name in that folder is overwritten.
            File target = new File(directory, item.isLocal() ? new File(item.uri).getName() : URLUtil.guessFileName(item.uri, null, null));
            // Both streams are closed even when the copy fails, before the reply is built.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR").putExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The track's sound: from the assets, this device, the audio cache or the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Order matters: an asset or a local file is never looked up in the cache, and the network
        // is used only when the cache map is not registered or lacks the uri.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        } else if (cache != null && cache.isAvailable(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }
}
