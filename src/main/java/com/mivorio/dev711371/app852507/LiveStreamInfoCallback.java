/*
 * Receives LiveStreamInfoTask's result on the main thread, from its onPostExecute.
 */
package com.mivorio.dev711371.app852507;

/**
 * Gets a live stream's information; null when the server could not tell it.
 */
public interface LiveStreamInfoCallback {
    void onInfoAvailable(StreamInfo info);
}
