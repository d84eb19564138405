/*
 * Has a single method, so it can be given as a lambda.
 */
package com.mivorio.dev711371.app852507;

/**
 * Gets a file's tags; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onInfoAvailable(TrackInfo info);
}
