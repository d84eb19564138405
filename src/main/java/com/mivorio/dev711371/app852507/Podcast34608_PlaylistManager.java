/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * file if it is young enough, EXPAND builds a full playlist from the shell in the static slot and
 * four string arrays, and SAVE writes whatever the slot holds. Callers put a shell in with
 * setPendingPlaylist before EXPAND and read results with getPlaylist. Each step first commits its
 * status to private preferences, where the static checks read it, and then sends a local broadcast
 * carrying that status, the file and the slot's playlist id.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Podcast34608 page's playlist manager: loads, expands and saves its playlist on the worker
 * thread, as Podcast34609_PlaylistManager does for the other page, and reports through local
 * broadcasts. The playlist goes both ways through one static slot; the status is kept in
 * preferences for the static checks.
 */
public class Podcast34608_PlaylistManager extends IntentService {
    /**
     * Start of every action and broadcast name this service uses, e.g. PREFIX + "action.LOAD".
     */
    private static final String PREFIX = "com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager";

    /**
     * Written from outside by setPendingPlaylist and replaced on the worker by load and expand;
     * volatile makes each write visible to the other thread.
     */
    private static volatile Playlist playlist;
    /**
     * Kept after an expansion so that onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status, read by broadcast; the preferences copy is what the
     * static getters see.
     */
    private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast34608_PlaylistManager() {
        super("Podcast34608_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /** A LOAD of the saved file that takes a copy of any age. */
    static Intent getFileIntent(Context context, String file) {
        // A max age of 0 switches off the staleness test in load, so a saved copy of any age is
        // accepted.
        return new Intent(PREFIX + "action.LOAD", null, context, Podcast34608_PlaylistManager.class)
                .putExtra(Podcast34609_PlaylistManager.EXTRA_FILENAME, file)
                .putExtra(Podcast34609_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPendingPlaylist(Playlist pending) {
        playlist = pending;
    }

    static PlaylistStatus getStatus(Context context) {
        // Reads the last committed status; before any job has run, the default UNKNOWN is
        // returned.
        return PlaylistStatus.valueOf(context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /** Busy with a load or an expansion. */
    static boolean isLoaded(Context context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(Context context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(Context context) {
        PlaylistStatus current = getStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Tells the last expander to cancel; expand reports CANCELLED_EXPANDING when build returns
        // null and isCancelled is true.
        if (expander != null) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Actions other than LOAD, EXPAND and SAVE are ignored and send no broadcast.
        String action = intent.getAction();
        String file = intent.getStringExtra(Podcast34609_PlaylistManager.EXTRA_FILENAME);
        if ((PREFIX + "action.LOAD").equals(action)) {
            // Without a max-age extra, a copy older than one day (86,400,000 ms) counts as stale.
            load(file, intent.getLongExtra(Podcast34609_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS));
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            expand(intent, file);
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            // SAVE writes the slot's current playlist; an empty slot ends in ERROR_SAVING.
            save(playlist, file);
        }
    }

    /** A copy older than maxAge (when positive) is STALE and not loaded. */
    private void load(String file, long maxAge) {
        setStatus(PlaylistStatus.LOADING);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before the file, so the age is measured from the start of the
            // request.
            long now = System.currentTimeMillis();
            loader.load(this, file);
            long age = now - loader.timestamp;
            // A timestamp in the future (negative age) is also stale. Example: maxAge 86,400,000
            // and a copy saved two days earlier gives an age of 172,800,000, so the status is
            // STALE and PLAYLIST_NOT_LOADED is sent.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                Playlist loaded = loader.readPlaylist(this);
                // Status and slot are both set before the broadcast, which reads them, so the
                // receiver sees FRESH and the new playlist id.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loaded);
                playlist = loaded;
                broadcast("PLAYLIST_LOADED", file);
                return;
            }
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other read failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // STALE, NOT_FOUND and ERROR_LOADING end here; the id sent is whatever the slot held
        // before.
        broadcast("PLAYLIST_NOT_LOADED", file);
    }

    /** Expands the shell in the slot from the page's four arrays; the result takes the slot. */
    private void expand(Intent intent, String file) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a setPendingPlaylist during the build cannot swap the shell
        // midway.
        Playlist shell = playlist;
        Playlist expanded = null;
        if (shell != null) {
            Resources resources = getResources();
            // The shell's id, name and descriptive fields are copied; the track lists come from
            // the four resource ids in the intent.
            expander = new Playlist.PlaylistExpander(shell.id, shell.name);
            expander.description = shell.description;
            expander.imageUrl = shell.imageUrl;
            expander.author = shell.author;
            expander.category = shell.category;
            expanded = expander.setTracks(resources.getStringArray(intent.getIntExtra(Podcast34609_PlaylistManager.EXTRA_FILES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(Podcast34609_PlaylistManager.EXTRA_TITLES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(Podcast34609_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(Podcast34609_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0))).build();
        }
        // A missing shell and a build that returns null both end here; the cancelled state is
        // chosen only when the expander reports a cancel.
        if (expanded == null) {
            setStatus(expander != null && expander.isCancelled() ? PlaylistStatus.CANCELLED_EXPANDING : PlaylistStatus.ERROR_EXPANDING);
            broadcast("ERROR", null);
            return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        // The expanded playlist replaces the shell, so a later SAVE writes the full version.
        playlist = expanded;
        broadcast("PLAYLIST_EXPANDED", null);
        // The optional save runs on the same worker right after the EXPANDED broadcast, using the
        // file name from the same intent.
        if (intent.getBooleanExtra(Podcast34609_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
            save(expanded, file);
        }
    }

    private void save(Playlist toSave, String file) {
        setStatus(PlaylistStatus.SAVING);
        try {
            // A null playlist becomes an IOException, so it takes the same ERROR_SAVING path as a
            // failed write.
            if (toSave == null) {
                throw new IOException("No playlist to save");
            }
            new Playlist.PlaylistLoader(toSave).save(this, file);
            setStatus(PlaylistStatus.SAVED);
            broadcast("PLAYLIST_SAVED", file);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcast("ERROR", file);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes before it returns, unlike apply(), so the status is stored before the
        // broadcast that follows it goes out.
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
    }

    private void broadcast(String name, String file) {
        Intent intent = new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Podcast34609_PlaylistManager.EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(Podcast34609_PlaylistManager.EXTRA_FILENAME, file);
        }
        if (playlist != null) {
            intent.putExtra(Podcast34609_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
