/*
 * Keeps per-uri cache entries in insertion order and caps their number: each insert through put
 * evicts the oldest entries beyond size, deletes their files and tells deletionListener. Getters
 * fall back to CacheItem.empty() without storing anything, while setters create the entry on first
 * use, so any setter can evict. Public methods lock on the map itself, and setStatus notifies
 * observer outside that lock, only on a real change.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by episode uri. It holds at most size entries: the oldest is
 * dropped, with its file, when a new one comes beyond that. Saved and loaded without its
 * listeners.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface FileRemovalCallback {
        /** result is false when the file could not be deleted. */
        void onFileRemoved(String key, String path, boolean result);
    }

    /**
     * With size 0 every insert is evicted at once, so entries written to EMPTY never stay.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These are transient, so a deserialized map has both listeners null until they are set again.
     */
    public transient StatusListener observer;
    public transient FileRemovalCallback deletionListener;

    private final int size;
    /**
     * Insertion-ordered, not access-ordered: updating an existing uri keeps its place, so the
     * iterator's first entry is the oldest one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, FileRemovalCallback deletionListener) {
        this.size = size;
        this.deletionListener = deletionListener;
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other. Entries already here win, and the other's CacheItem
        // objects are shared, not copied, so later changes through either map show in both. Each
        // added entry can evict older ones.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The fallback is not stored, so reads never add or evict entries.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isAvailable(String uri) {
        return getItem(uri).available;
    }

    public synchronized void setAvailable(String uri, boolean available) {
        item(uri).available = available;
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * These are two separately locked calls, so another thread can act between the progress update
     * and the status update.
     */
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = item(uri);
            // Setting the same state again changes nothing and fires no notification.
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // observer is read once into a local so a concurrent change cannot null it between the
        // check and the call, and the call runs outside the lock.
        StatusListener listener = observer;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /** The uri whose file is at path, "" when none. */
    public synchronized String getKey(String path) {
        // Scans in insertion order, and the first entry whose path matches wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** The folder of the cached audio files. */
    public String getDirectory() {
        Context context = NetworkUtils.getContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // getExternalFilesDir gives null when external storage is unavailable; the fallback is an
        // "audio" folder in internal storage.
        return (directory != null ? directory : new File(context.getFilesDir(), "audio")).getAbsolutePath();
    }

    /** A file in getDirectory() for the uri, named after it. */
    public String createPath(String uri) {
        // The hash prefix keeps two uris with the same guessed file name, such as two feeds that
        // both end in episode.mp3, from sharing one file.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Creates and inserts an entry for an unknown uri, which may evict the oldest one.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        // Example with size 2 holding a and b: putting c makes 3 entries, so a is removed. Its
        // file is deleted when its path is non-empty and exists, and deletionListener gets the
        // result. Putting an existing key replaces its item in place and evicts nothing.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = entry.getValue().path;
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deletionListener != null) {
                    deletionListener.onFileRemoved(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
