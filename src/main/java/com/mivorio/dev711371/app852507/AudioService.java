package com.mivorio.dev711371.app852507;

/**
 * Plays a page's playlist.
 */
public class AudioService {

    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }
}
