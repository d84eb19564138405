/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step of a request is recorded both in the
 * status field and in a private preferences file, so other components can poll it through the
 * static getStatus helpers while broadcasts carry the field's value. Expand and save both act on
 * the static current playlist, which this class sets when it broadcasts a successful load or
 * expand. CANCEL intents are handled on the main thread in onStartCommand, which flags the running
 * loader or expander so the worker reports a cancelled status.
 */
package com.mivorio.dev711371.app852507;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Podcast34609_PlaylistManager extends IntentService {

    /**
     * Sets the max age to 0, and loadPlaylist checks age only when it is above 0, so this intent
     * accepts a file of any age; an intent with no max-age extra gets one day instead.
     */
    static Intent createLoadIntent(
            Context context,
            String playlistFile)
    {
        Intent intent = new Intent(Podcast34609_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Podcast34609_PlaylistManager.class);

        intent.putExtra(Podcast34609_PlaylistManager.EXTRA_FILENAME, playlistFile);
        intent.putExtra(Podcast34609_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Creates a new loader and keeps it in the loader field so onStartCommand and onDestroy can
     * cancel it. Returns null when the file is stale, missing or unreadable, or when the loader
     * was cancelled or failed. For example, with a one-day limit of 86,400,000 ms and a file
     * stamped 90,000,000 ms before now, the age is over the limit, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(
        String playlistFile,
        long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, playlistFile);

                // A cancelled or failed load sets no status here and returns null, leaving LOADING
                // for onHandleIntent to follow with a cancelled or not-loaded report.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // A negative age means the stored timestamp is ahead of the clock; it is
                    // treated as stale just like an over-age file.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the loaded broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so any context in the app can query it
     * without a reference to the service. Returns UNKNOWN when nothing has been stored yet;
     * PlaylistStatus.valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE, status.name()));
        }

        return status;
    }

    /**
     * True while a load or an expand request is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too because an expand can be followed by a save in the same request.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * The ACTION_ constants below start with this prefix; the EXTRA_ keys use a different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.";
    }

    /**
     * A null playlist or a null or empty path gives ERROR_SAVING and an error broadcast carrying
     * whatever path was passed. Otherwise the playlist is wrapped in a new loader, stored in the
     * loader field, and written; SAVED or ERROR_SAVING follows, with the matching broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filePath) {
        if (playlistToSave == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
        else {
            // While the status is SAVING, onDestroy leaves the loader alone, so the write is not
            // cancelled partway through.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filePath);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        }
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save and on every expand; the main thread reads them only to
     * cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set when a CANCEL intent arrives; the load and expand paths check it before or after their
     * work.
     */
    private volatile boolean cancelled;

    /**
     * Updates the field and the stored preference together, so the EXTRA_STATUS in a broadcast
     * matches what getStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPreference(STATUS_PREFERENCE, status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Also makes the loaded playlist current, which is what later EXPAND and SAVE requests read.
     * Nothing is sent for a null playlist.
     */
    private void broadcastPlaylistLoaded(String filePath, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filePath);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells listeners why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
     * loader failed without throwing.
     */
    private void broadcastPlaylistNotLoaded(String filePath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filePath);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The file name and playlist id extras are added only when non-null, so listeners must allow
     * for either one being missing.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
       intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
       intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPreference(String tag, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    public Podcast34609_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast34609_PlaylistManager");
    }

    /**
     * Static, so it survives the service instance, which IntentService stops once its queue is
     * empty.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here so it exists before the first onHandleIntent call sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not cancelled; an expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isStarted() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a request
        // the worker is already running. The CANCEL intent is still queued by super, and
        // onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the extras are checked, so polling callers see LOADING for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty file name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFile, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlistFile, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(playlistFile);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist with tracks from four string-array resources whose
                // ids arrive as extras, keeping its id, name and metadata.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;
                // Missing extras default to 0, which is not a valid resource id, so getStringArray
                // would throw; callers must send all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // True only if the flag is set and the path is not empty. A null path passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] allFiles = resources.getStringArray(filesResId);
                            String[] allTitles = resources.getStringArray(titlesResId);
                            String[] allDescriptions = resources.getStringArray(descriptionsResId);
                            String[] allTrackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the current playlist's metadata so the rebuilt playlist keeps
                            // it.
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.author = playlistToExpand.author;
                            expander.category = playlistToExpand.category;

                            playlist = expander.setTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                        }
                    }
                }

                // Cancellation of the expander takes precedence over a built playlist.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built playlist. The broadcast below makes it
                    // current.
                    AudioService.onPlaylistExpanded(playlist);

                    // Also makes the expanded playlist current, so it becomes the target of later
                    // SAVE requests.
                    broadcastPlaylistExpanded(playlist);

                    // The save runs on the same worker thread, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING within this one request.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist is current yet, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = getCurrentPlaylist();
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filePath);
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Carries only the playlist id, with no file name.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Request actions that this service accepts.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev711371.app852507.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev711371.app852507.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev711371.app852507.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev711371.app852507.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev711371.app852507.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev711371.app852507.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev711371.app852507.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev711371.app852507.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the private preferences file and the key under which the status is stored.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager";
    public static final String STATUS_PREFERENCE = "STATUS";
}
