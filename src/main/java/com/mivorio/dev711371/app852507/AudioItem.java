/*
 * Carries one playlist entry between components as a Parcelable, with empty-string defaults so
 * text fields start non-null. Its Source decides how it plays: the is* checks group the sources,
 * and isSameTrack compares items by uri, treating an empty uri as matching nothing.
 */
package com.mivorio.dev711371.app852507;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or track of a playlist. Its source, taken from the track type of the playlist's
 * arrays, tells where it plays from.
 */
public class AudioItem implements Parcelable {

    /** The track types, named in lower case in the R.array.*_track_types arrays. */
    public enum Source {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A file on this device. */
        FILE,
        /** An episode on the podcast host, streamed or downloaded. */
        REMOTE,
        /** A live stream: streamed only. */
        LIVE,
        /** A podcast feed, expanded into its episodes. */
        FEED,
        /** A web page: not played. */
        LINK;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Trims and upper-cases with Locale.US so a device locale such as Turkish cannot turn
         * "link" into a name no constant has; an unknown type throws IllegalArgumentException from
         * valueOf.
         */
        static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String description = "";
    public String uri = "";
    /** The publication date as the feed gives it (RFC 822), or a year. */
    public String pubDate = "";
    public String subtitle = "";
    public String summary = "";
    /** In seconds, 0 when unknown. */
    public int duration;
    /**
     * Stays REMOTE unless the four-argument constructor or the parcel sets another source.
     */
    public Source source = Source.REMOTE;

    public AudioItem() {
    }

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** No current item: it matches no real item. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /** Both items play the same address. */
    public static boolean isSameTrack(AudioItem first, AudioItem second) {
        // An empty first uri never matches, so two empty() items are not the same track.
        return first != null && second != null && first.uri.length() > 0 && first.uri.equals(second.uri);
    }

    public boolean sameAs(AudioItem other) {
        return isSameTrack(this, other);
    }

    /** The same track with the same title and date, as a screen shows it. */
    public boolean isSameItem(AudioItem other) {
        // The items need the same uri plus equal title and pubDate, so a re-titled episode at the
        // same address counts as a different item.
        return sameAs(other) && title.equals(other.title) && pubDate.equals(other.pubDate);
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isLocal() {
        return isAsset() || isLocalFile();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLocalFile() {
        return source == Source.FILE;
    }

    /** Reached over the network. */
    public boolean isRemote() {
        // Of all the sources, only FEED is neither local nor remote by these checks.
        return isDownloadable() || source == Source.LINK;
    }

    public boolean isUnsupported() {
        return source == Source.LINK;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel: eight strings in one array, then duration,
        // then the source by name.
        out.writeStringArray(new String[] {title, artist, album, description, uri, pubDate, subtitle, summary});
        out.writeInt(duration);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            String[] texts = in.createStringArray();
            item.title = texts[0];
            item.artist = texts[1];
            item.album = texts[2];
            item.description = texts[3];
            item.uri = texts[4];
            item.pubDate = texts[5];
            item.subtitle = texts[6];
            item.summary = texts[7];
            item.duration = in.readInt();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
