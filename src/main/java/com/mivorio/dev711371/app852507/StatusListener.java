/*
 * Has one method, called with the entry and its new CacheState.
 */
package com.mivorio.dev711371.app852507;

/**
 * Told of every status change of a cache entry; filename is the entry's uri.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheState status);
}
