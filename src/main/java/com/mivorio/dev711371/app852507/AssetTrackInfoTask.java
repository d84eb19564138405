/*
 * Reads an asset audio file's tags away from the caller. doInBackground feeds the asset's
 * descriptor to MediaMetadataRetriever and wraps the result in a TrackInfo, and the callback then
 * gets it, or null when reading failed.
 */
package com.mivorio.dev711371.app852507;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetTrackInfoTask extends BackgroundTask<AssetFileDescriptor, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read, and try-with-resources closes it, so the task owns it
        // once executed.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            // Offset and length are needed because an asset's descriptor can cover a larger file
            // that holds other assets too.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
