/*
 * Opens the uri with MediaMetadataRetriever on a worker thread, wraps the retriever in a TrackInfo
 * and delivers it, or null on failure, to the callback on the main thread.
 */
package com.mivorio.dev711371.app852507;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file on this device or on the network.
 */
public class FileTrackInfoTask extends BackgroundTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any uri starting with http, https included, goes through the overload that takes
            // request headers for network sources; everything else is read as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onInfoAvailable(info);
    }
}
