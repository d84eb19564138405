/*
 * A read-only view of the audio cache by episode uri: stored playback position and cache state.
 */
package com.mivorio.dev711371.app852507;

/**
 * What the episode lists read from the audio cache for each episode uri.
 */
public interface AudioCacheApi {

    /** The stored playback position, -1 for an unknown uri. */
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);
}
