/*
 * Holds the serializable cache record of one episode as a plain data object whose public fields
 * the cache code reads and writes directly; empty() gives a record with no file and state NONE.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the audio cache: the cached file of an episode uri, whether it can be played from
 * there, its download or playback state and the stored playback position.
 */
public class CacheItem implements Serializable {
    /**
     * Kept fixed so that records serialized earlier still deserialize while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /** The text an episode screen shows for this state. */
        public String getLabel(Context context) {
            // Indexes the label array by ordinal, so the array needs one entry per state in
            // declaration order; adding or reordering states without updating the array shifts
            // every label or throws ArrayIndexOutOfBoundsException.
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public boolean available;
    public CacheState state = CacheState.NONE;
    /** Absolute path of the cached file, "" when none. */
    public String path = "";
    public int progress = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
