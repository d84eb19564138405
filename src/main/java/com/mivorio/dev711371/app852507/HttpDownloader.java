/*
 * Static helpers for the steps of a download: openConnection prepares a GET with timeouts and an
 * Accept header, isUnacceptableType connects and checks the response's content type, and saveTo
 * streams the body to disk. saveTo reports progress in chunks whose size the listener chooses,
 * lets the listener stop the download at any report, and always disconnects the connection it is
 * given.
 */
package com.mivorio.dev711371.app852507;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP into a local file, reporting progress to a Listener.
 */
public class HttpDownloader {

    public interface Listener {
        /** How many bytes pass between two onProgress calls. */
        int getChunkSize();

        /** Returns true to abort the download. */
        boolean onProgress(long progressBytes);

        /** The content length, -1 when the server does not give it; told before any progress. */
        void setTotalBytes(long totalBytes);
    }

    /** A GET request for url, through proxy when one is given. */
    public static HttpURLConnection openConnection(String url, String accept, Proxy proxy, int connectTimeoutMs,
            int readTimeoutMs) throws IOException {
        URL address = new URL(url);
        // Without a proxy the system's default connection routing applies.
        HttpURLConnection connection = (HttpURLConnection) (proxy != null ? address.openConnection(proxy) : address.openConnection());
        connection.setRequestProperty("Accept", accept);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        return connection;
    }

    /** True when the response's content type, without its parameters, is one of types. */
    public static boolean isUnacceptableType(HttpURLConnection connection, Collection<String> types) throws IOException {
        // Connecting is needed before the headers can be read; the later getInputStream in saveTo
        // does not connect a second time.
        connection.connect();
        String contentType = connection.getContentType();
        // A missing content type never counts as a match.
        if (contentType == null) {
            return false;
        }
        // Drops any parameters, so "text/html; charset=UTF-8" compares as "text/html".
        contentType = contentType.split(";")[0].trim();
        for (String type : types) {
            if (type.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to file. An aborted or failed download leaves no file behind.
     */
    public static void saveTo(HttpURLConnection connection, File file, Listener listener) throws IOException {
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // Told before the first read, as the Listener contract requires; -1 when the server
            // sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                // Reports whenever at least one chunk has built up since the last report: with a
                // 65536-byte chunk and full 8192-byte reads, every eighth read reports.
                if (bytes - reported >= listener.getChunkSize()) {
                    reported = bytes;
                    if (listener.onProgress(bytes)) {
                        // Deleted while the output stream is still open; try-with-resources closes
                        // it afterwards.
                        file.delete();
                        return;
                    }
                }
            }
            // Sends the final count when the last bytes fell short of a chunk, so on success the
            // last report carries the full total; an abort at this point also removes the file.
            if (bytes > reported && listener.onProgress(bytes)) {
                file.delete();
            }
        } catch (IOException e) {
            // Removes the partial file and rethrows, so the caller does not find half a download.
            file.delete();
            throw e;
        } finally {
            // Runs after both streams are closed, on success, abort and failure alike.
            connection.disconnect();
        }
    }
}
