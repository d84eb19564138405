/*
 * Drives one MediaPlayer at a time over the held Playlist. For each track, playTrack releases the
 * old player, picks an asset descriptor, a cached file or the track's address, and prepares
 * asynchronously; onPrepared then starts or pauses. Every state change goes through setState,
 * which mirrors it into the playlist and the audio cache and broadcasts STATE_CHANGED, while a
 * main-thread handler broadcasts the position each second during play. A PLAY for a playlist not
 * held waits until a manager's worker hands it over through onPlaylistLoaded.
 */
package com.mivorio.dev711371.app852507;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a page's playlist with MediaPlayer: an asset from the playlist's folder, a downloaded
 * episode from the audio cache, anything else streamed from its address. Pages and episode
 * screens bind it (onBind hands out a ServiceBinder), give it their playlist, send it the PLAY,
 * PAUSE, STOP, PREV and NEXT actions and follow its local broadcasts. While playing it runs in the
 * foreground, with a notification that opens the page it plays for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared and is never written to the audio cache.
     */
    public enum PlaybackState {
        Playing, Paused, Stopped, Preparing
    }

    /**
     * Actions, broadcasts and extras are all formed by appending a name to these prefixes, for
     * example ACTION + "PLAY".
     */
    private static final String ACTION = "com.mivorio.dev711371.app852507.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev711371.app852507.broadcast.";
    private static final String EXTRA = "com.mivorio.dev711371.app852507.extra.";
    /**
     * The name under which AudioCacheService holds the cache map that playback reads and marks.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, which a playlist manager's worker hands a loaded playlist. */
    private static volatile AudioService instance;

    /**
     * Kept across PLAY requests that lack PLAYER_TYPE, and echoed in every STATE_CHANGED.
     */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** The index of the track being played, -1 when none. */
    public int trackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and source
     * getters check it first.
     */
    private boolean prepared;
    /**
     * Chosen for each track in playTrack; isStreaming and isPlayingFromFile report it only once
     * the track is prepared.
     */
    private boolean streaming;
    private boolean playingFromFile;
    /**
     * Set by a page that hands over its playlist, and cleared whenever play starts.
     */
    private boolean pendingStart;
    private boolean autoPlay = true;
    /**
     * A position in ms that onPrepared applies when it is above 0; 0 means playing from the start.
     */
    private int pendingSeek;
    private String notificationTitle;
    /** The track that notificationTitle names. */
    private int notificationTitleIndex = -1;
    /** A PLAY waits for the playlist with this id and for this track. */
    private String awaitedPlaylistId;
    private int awaitedTrackIndex = -1;
    /**
     * Bound to the main looper, so position updates and handed-over playlists are processed on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself each second only while Playing, so the chain ends by itself after
            // a pause or stop.
            if (isPlaying()) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", player.getCurrentPosition())
                        .putExtra(EXTRA + "FILE", getCurrentItem().uri));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // From API 26 notifications need a channel, and the playback notification posts to this
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Published for onPlaylistLoaded, which may run on a worker thread; onDestroy clears it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Also drops playlist hand-overs that onPlaylistLoaded posted but that have not run yet.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or null action becomes an empty action, which matches nothing.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        if (action.equals(getPlayAction())) {
            play(intent);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction()) && playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), 0);
        } else if (action.equals(getNextAction()) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), 0);
        }
        // The system does not recreate the service after killing it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        // A SEEK_TO of -1 means no seek, and a TRACK_INDEX of -1 means the playlist's current
        // track.
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (intent.hasExtra(EXTRA + "TITLE")) {
            // The title is tied to the track index given here, and the notification uses it only
            // while that track plays.
            notificationTitle = intent.getStringExtra(EXTRA + "TITLE");
            notificationTitleIndex = index;
        }
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: with playlist "a" held, a PLAY for "b" at index 3 sends the load intent and
        // remembers "b" and 3. Nothing plays until onPlaylistLoaded delivers "b".
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the playlist held: have its manager load it, and play once it arrives.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                awaitedPlaylistId = playlistId;
                awaitedTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the id means no later load is taken as the answer to this request.
                    awaitedPlaylistId = null;
                }
            }
            // Returns even when there is no load intent, so such a PLAY does nothing.
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // Resuming the paused track keeps the prepared player, and seeks first only when SEEK_TO
        // was given.
        if (index == trackIndex && state == PlaybackState.Paused) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            start();
        } else {
            // A missing SEEK_TO arrives as -1 and becomes 0 here.
            playTrack(index, Math.max(seekTo, 0));
        }
    }

    /** Prepares the playlist's track at index and plays it from seekTo ms; no track stops play. */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // Taken before trackIndex changes, because it decides whether the old track is marked
        // STOPPED and whether TRACK_CHANGED is sent.
        boolean changed = index != trackIndex;
        releasePlayer();
        if (changed) {
            // Runs before trackIndex moves, so getCurrentItem still names the old track.
            markCache(CacheItem.CacheState.STOPPED);
        }
        playlist.setCurrentIndex(index);
        trackIndex = index;
        pendingSeek = seekTo;
        if (changed) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // A cache entry marked available plays from its stored path; every other non-local item
        // streams from its address.
        playingFromFile = item.isLocal() || (cache != null && cache.isAvailable(item.uri));
        streaming = !playingFromFile;
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, and MediaPlayer allows closing
                // the descriptor once setDataSource returns.
                try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else if (!item.isLocal() && playingFromFile) {
                player.setDataSource(cache.getPath(item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            // Set before prepareAsync; onPrepared later moves the state to Playing or Paused.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Bad sources or player states surface as IOException or runtime exceptions; both end
            // play and broadcast ERROR with the track's title.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.error_unable_to_play, item.title)));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Only positive seeks are applied, since a fresh player already starts at 0.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        if (autoPlay) {
            start();
        } else {
            // With autoPlay off, the track waits Paused and the service does not enter the
            // foreground.
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the advanced index names no item, playTrack stops play.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playTrack(playlist.getCurrentIndex(), 0);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, item.title)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void start() {
        player.start();
        pendingStart = false;
        setState(PlaybackState.Playing);
        // Removing the updater before posting it keeps a single update chain when start runs
        // again.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
        // Runs on every start, so the notification always shows the current track.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification while paused; stop removes it.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /**
     * Also stops position updates; afterwards prepared is false, so the getters report -1 or 0.
     */
    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private Notification buildNotification() {
        // The page class is named by the playlist's activityKey inside the app package. SINGLE_TOP
        // reuses that page when it is on top, and FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier pending intent.
        Intent page = new Intent().setClassName(this, getPackageName() + "." + playlist.activityKey)
                .putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(notificationTitle != null && notificationTitleIndex == trackIndex ? notificationTitle : playlist.name)
                .setContentText(getCurrentTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, page, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true).build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState != PlaybackState.Preparing) {
            // Playing maps to STREAMING or PLAYING by isStreaming, which is already valid because
            // onPrepared sets prepared first; Paused maps to PAUSED and Stopped to STOPPED.
            markCache(newState == PlaybackState.Playing ? (isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                    : newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
        // Sent on every call, repeats included, with the player type and the current item.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem()));
    }

    /** Keeps the current track's state in the audio cache, where the pages and screens read it. */
    private void markCache(CacheItem.CacheState cacheState) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        // Does nothing without a registered cache map or a current track.
        if (cache != null && hasTrack()) {
            cache.setStatus(getCurrentItem().uri, cacheState);
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so only receivers whose filters list that
        // category match.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** A playlist manager loaded a playlist: a PLAY that waits for it now plays. */
    public static void onPlaylistLoaded(Playlist loaded) {
        // Static so a worker can call it; the work is posted to the service's main-thread handler.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist is taken only when its id is the awaited one and it has items; an
                    // awaited index of -1 plays track 0.
                    if (loaded.id.equals(service.awaitedPlaylistId) && loaded.size() > 0) {
                        // Clearing the id first means a second delivery of the same playlist does
                        // not restart play.
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.playTrack(service.awaitedTrackIndex >= 0 ? service.awaitedTrackIndex : 0, 0);
                    }
                }
            });
        }
    }

    /** A playlist manager expanded a playlist; handled as a load. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Does nothing when no playlist is held; the mode is stored on the playlist itself.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** The track being played, AudioItem.empty() when none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /** A page handed over its playlist, to be played. */
    public void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    /** A page may start play itself: a playlist was handed over and nothing plays yet. */
    public boolean isActive() {
        // Becomes false once start runs, because start clears pendingStart.
        return pendingStart && !isPlaying();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean hasTrack() {
        // An empty uri, as in AudioItem.empty(), counts as no track.
        return getCurrentItem().uri.length() > 0;
    }

    /** The track plays from the network, not from a file. */
    public boolean isStreaming() {
        return prepared && streaming;
    }

    public boolean isPlayingFromFile() {
        return prepared && playingFromFile;
    }

    public String getCurrentTitle() {
        return hasTrack() ? getCurrentItem().title : getString(R.string.no_track);
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Before preparation the position is kept and applied in onPrepared.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else {
            pendingSeek = position;
        }
    }

    /** Whether a prepared track starts at once. */
    public void setAutoPlay(boolean autoPlay) {
        // Takes effect at the next onPrepared; a track that is already prepared is unaffected.
        this.autoPlay = autoPlay;
    }

    public int getPlayerType() {
        return playerType;
    }
}
