/*
 * Holds a stream server's listener counts, bitrate and description; the counts are public fields
 * filled in after construction and start at zero.
 */
package com.mivorio.dev711371.app852507;

/**
 * What a live stream's server tells of it. empty() stands for no information.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    StreamInfo(String description) {
        this.description = description;
    }

    /**
     * Always returns the same shared instance, so callers can compare against it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String description() {
        return description;
    }
}
