/*
 * Fetches the stream server's status page on a worker thread, strips its markup, splits the
 * comma-separated numbers and title into a StreamInfo, and hands that or null to the callback on
 * the main thread.
 */
package com.mivorio.dev711371.app852507;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

/**
 * Asks a live stream's server for its status page (/7.html: "current listeners, online, peak,
 * max, unique listeners, bitrate, title") and gives it as a StreamInfo.
 */
public class LiveStreamInfoTask extends BackgroundTask<String, Void, StreamInfo> {
    private final LiveStreamInfoCallback callback;

    public LiveStreamInfoTask(LiveStreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        Uri stream = Uri.parse(uris[0]);
        // Keeps only the scheme and authority, host and port included, so any path on the stream
        // address is replaced by /7.html.
        String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = HttpDownloader.openConnection(statusUrl, "text/html", null, 10000, 10000);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes next() return the whole body as one token; the regex then
                // removes every tag, leaving the bare field list.
                String body = scanner.useDelimiter("\\A").next().replaceAll("<[^>]*>", "").trim();
                // A limit of 7 keeps commas inside the title: the seventh field takes the rest of
                // the text.
                String[] fields = body.split(",", 7);
                // With fewer than six numbers the reads below throw
                // ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException;
                // both end as a null result.
                StreamInfo info = new StreamInfo(fields.length > 6 ? fields[6] : "");
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.online = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onInfoAvailable(info);
    }
}
