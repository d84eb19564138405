/*
 * Copies four metadata tags from a MediaMetadataRetriever into final fields.
 */
package com.mivorio.dev711371.app852507;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    /** Reads the tags the retriever was set to, then releases it. */
    TrackInfo(MediaMetadataRetriever retriever) throws IOException {
        // extractMetadata gives null for a tag the file lacks, so any of the four fields may be
        // null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The retriever is released here, so the caller must not use it after constructing a
        // TrackInfo.
        retriever.release();
    }
}
