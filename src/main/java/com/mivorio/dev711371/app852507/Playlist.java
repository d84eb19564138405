/*
 * Holds an ordered list of AudioItems and a current index that playback moves through under the
 * repeat mode, plus page metadata; two playlists count as the same when their ids are equal. Three
 * nested helpers produce or store it: PlaylistBuilder builds one straight from a page's resource
 * arrays, PlaylistExpander builds one off the main thread by fetching feed tracks and turning
 * their items into episodes, and PlaylistLoader writes it to and reads it from a JSON file. All
 * three fill the private items list directly, which outside classes can only read by index.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A page's episodes, with the one being played and how play goes on from one to the next. Its id
 * is the page's asset path ("Podcast34609/podcast_playlist_2"): it stays the same across loads,
 * expansions and rebuilds.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaybackOrder {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        MANUAL
    }

    /** Why play moves on: asked for, or the track before came to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /**
     * Fixed at construction and the only thing isSamePlaylist compares.
     */
    public final String id;
    public String name = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String category = "";
    /** The asset folder the ASSET items are in. */
    public String folder;
    /**
     * Set from outside; the episode adapter reads it to mark the current row as playing or paused.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** The episode screen's class. */
    public String activityClassName = "";
    /** The page's part of the id, which its classes' names hold. */
    public String activityKey;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;

    /**
     * The folder starts as the whole id and activityKey as its first path segment, so
     * "Podcast34609/podcast_playlist_2" gives activityKey "Podcast34609".
     */
    Playlist(String id) {
        this.id = id;
        folder = id;
        activityKey = id.split("/")[0];
    }

    /** Nothing needs setting up before playlists are used. */
    public static void ensureInitialized() {
    }

    /** True when one of the page's tracks is a podcast feed, to be expanded into episodes. */
    public static boolean isExpansionNeeded(Context context, int typesArrayRes, int filesArrayRes) {
        // One FEED type is enough, and the loop stops at the first one.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track instead of throwing: 5 on a three-track list
        // sets -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with sameAs, so the first matching item wins when the list holds
            // duplicates.
            if (items.get(i).sameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the uri; the first match wins, and -1 means none.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order, at the same track. */
    public boolean matches(Playlist other) {
        // Cheap checks come first: a differing id, length or current index fails before any item
        // is compared.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).sameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Steps back one track; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From index 0, or from no current track (-1), it goes to the last: on three tracks, 0
            // or -1 becomes 2.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves on by the repeat mode and order. A track that came to its end repeats under
     * ONE_TRACK; after the last, play starts over under ALL_TRACKS or when asked for, and
     * otherwise ends (no current track).
     */
    public void advance(AdvanceReason reason) {
        // Leaves the index unchanged on an empty list, and when a finished track should repeat, so
        // the same track plays again.
        if (items.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // Past the end, ALL_TRACKS or a manual skip wraps to 0, and otherwise -1 stops play:
            // on three tracks at index 2, a COMPLETED advance under OFF gives -1 and a MANUAL one
            // gives 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
        }
    }

    /** Builds a page's playlist from its four arrays, or the shell that an expansion fills. */
    public static class PlaylistBuilder {
        /**
         * Becomes the playlist's id; it must be set before build, since the constructor splits it.
         */
        public String assetPath;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String itemClassName = "";
        /**
         * Empty by default, so build without fromResources yields a playlist with no items;
         * fromResources replaces all four arrays.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private final Context context;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /**
         * The four arrays must line up index by index, and titles, descriptions and types must be
         * at least as long as files, since build reads them all by the files index.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(assetPath);
            // The page's title, as the home lists it.
            playlist.name = AppActivities.getActivityName(context,
                    AppActivities.getActivityId(context, context.getPackageName() + "." + playlist.activityKey));
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = itemClassName;
            // Each entry of files makes one item with the title, description and source type at
            // the same index.
            for (int i = 0; i < files.length; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return playlist;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's private files. */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so that a state written on the loading thread is seen by another thread polling
         * isRunning and the other checks.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the playlist was saved, in ms. */
        public long timestamp;
        /**
         * Null until a load succeeds unless given to the constructor; readPlaylist returns it as
         * it is.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String file) throws IOException {
            // STARTED covers opening the file; a missing file throws FileNotFoundException here
            // and leaves the state at STARTED.
            state = LoadState.STARTED;
            try (Scanner scanner = new Scanner(new FileInputStream(context.getFileStreamPath(file)), "UTF-8")) {
                state = LoadState.RUNNING;
                // Reads the whole file as one token; an empty file gives "", which the JSONObject
                // constructor rejects, so the load ends as FAILED.
                JSONObject json = new JSONObject(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                Playlist loaded = new Playlist(json.getString("id"));
                loaded.name = json.getString("name");
                loaded.description = json.getString("description");
                loaded.imageUrl = json.getString("imageUrl");
                loaded.author = json.getString("author");
                loaded.category = json.getString("category");
                loaded.folder = json.getString("folder");
                loaded.activityClassName = json.getString("activityClassName");
                // valueOf throws IllegalArgumentException for a stored name that no constant has,
                // and the catch below treats that as an unreadable file.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.pubDate = track.getString("pubDate");
                    item.duration = track.getInt("duration");
                    loaded.items.add(item);
                }
                // Set after the items are added, since setCurrentIndex checks the index against
                // them; a stored index out of range becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                timestamp = json.getLong("timestamp");
                // The loaded playlist replaces the held one only if the state was not switched to
                // CANCELLED in the meantime; otherwise it is dropped, though timestamp is already
                // updated.
                if (state != LoadState.CANCELLED) {
                    playlist = loaded;
                    state = LoadState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                // Wraps parse errors in IOException, so callers handle one exception type for both
                // missing and unreadable files.
                throw new IOException("Unreadable playlist " + file, e);
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, stamped with the time of saving. */
        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // These keys must match the ones load reads; a key missing here makes the next
                    // load fail.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("source", item.source.name()).put("artist", item.artist).put("album", item.album)
                            .put("pubDate", item.pubDate).put("duration", item.duration));
                }
                // currentIndex is written as it is, -1 included; load restores it through
                // setCurrentIndex.
                out.write(new JSONObject().put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl).put("author", playlist.author).put("category", playlist.category)
                        .put("folder", playlist.folder).put("activityClassName", playlist.activityClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("playbackOrder", playlist.playbackOrder.name())
                        .put("currentIndex", playlist.currentIndex).put("timestamp", timestamp).put("items", tracks).toString());
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isStarted() {
            return state == LoadState.STARTED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Expands a page's tracks: each podcast feed is fetched and its items become episodes; the
     * other tracks stay as they are. Runs on a worker thread; build() gives null when a feed
     * cannot be read or the expansion was cancelled.
     */
    public static class PlaylistExpander {
        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String category = "";
        private final String id;
        private final String name;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * These flags are volatile because build runs on a worker while another thread reads them
         * or calls cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public Playlist build() {
            started = true;
            running = true;
            Playlist playlist = new Playlist(id);
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            try {
                // Cancellation is checked between tracks, so a cancel stops before the next track
                // and build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    // A feed track adds zero or more episodes, so item positions need not match
                    // the input indexes.
                    if (source == AudioItem.Source.FEED) {
                        readFeed(files[i], playlist);
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                // Checked again after the loop, since a cancel can arrive while the last feed is
                // being read.
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every exit while started stays true, so isStarted and isRunning
                // together tell a finished build from one not yet begun.
                running = false;
            }
        }

        /** Adds the feed's items, which carry an enclosure, as remote episodes. */
        private void readFeed(String feedUrl, Playlist playlist) throws IOException, XmlPullParserException {
            // Longer timeouts than the live status lookup: 30 s to connect and 60 s to read.
            HttpURLConnection connection = HttpDownloader.openConnection(feedUrl, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                AudioItem item = null;
                // Cancellation is checked on every parser event, so a large feed stops mid-read;
                // items added so far stay, but build then returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        item = new AudioItem();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An item whose uri is still empty at its end tag is not added.
                        if (item.uri.length() > 0) {
                            playlist.items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && item != null) {
                        // The enclosure's url attribute becomes the episode's address; a later
                        // enclosure in the same item overwrites it.
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        // Any other start tag inside an item, nested ones included, is offered to
                        // readItemField.
                        readItemField(parser, tag, item);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Android's parser reads namespaces: itunes:duration comes as "duration". */
        private static void readItemField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
            // nextText consumes the element up to its end tag, so the loop's next event follows
            // it; unknown tags are left for the loop to walk through.
            switch (tag) {
                case "title":
                    item.title = parser.nextText().trim();
                    break;
                case "description":
                    item.description = parser.nextText().trim();
                    break;
                case "pubDate":
                    item.pubDate = parser.nextText().trim();
                    break;
                case "author":
                    item.artist = parser.nextText().trim();
                    break;
                case "duration":
                    item.duration = parseDuration(parser.nextText().trim());
                    break;
                default:
                    break;
            }
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part multiplies the running total by 60 before adding: "1:02:03" gives
                    // (1*60+2)*60+3 = 3723, and "45" gives 45.
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
            } catch (NumberFormatException e) {
                // Any non-numeric part, an empty text included, makes the whole value 0.
                return 0;
            }
            return seconds;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            // Only raises the flag; build notices it at its next check and returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
