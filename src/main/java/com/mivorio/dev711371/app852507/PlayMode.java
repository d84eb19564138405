/*
 * Renaming a constant changes which preference value maps to it.
 */
package com.mivorio.dev711371.app852507;

/**
 * How an episode is played: streamed from its address, or downloaded into the cache first and
 * played from there. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
