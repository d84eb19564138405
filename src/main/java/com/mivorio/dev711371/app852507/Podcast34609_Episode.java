/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. The activity works with two bound services, one for audio
 * playback and one for the audio cache. Both are bound in onStart and released in onStop, together
 * with three local broadcast receivers that feed playback, download and cache events back into the
 * views. Choosing an episode goes through showTrack, which fills the text views and then refreshes
 * cache status, stored progress, menu items and controls. Playback actions go to the audio service
 * only when it holds this playlist and the same track index; otherwise the seek bar shows progress
 * stored in the cache service.
 */
package com.mivorio.dev711371.app852507;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for showing the contents of a single episode
 */
public class Podcast34609_Episode extends MivorioActivity {
    /** Set to false to disable downloads */
    private static boolean downloadsEnabled = true;

    /** Set to false to disable sharing */
    private boolean shareEnabled = true;

    /**
     * Index into the playlist of the episode on screen, or -1 before one is chosen.
     * onSaveInstanceState stores it under "Track", and onStart shows it again after a restart or
     * rotation.
     */
    private int trackIndex = -1;
    /**
     * Comes from the playlist manager or from the audio service. When onServiceConnected finds the
     * service holds the same playlist, this field is replaced by the service's instance, so the
     * current index both sides read is shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioBindPending is set whenever bindService is called and is cleared only in onStop.
     * Checking it in onStart keeps the activity from binding twice while the connection callback
     * is still outstanding.
     */
    private boolean audioBound;
    private boolean audioBindPending;

    /** Play mode indicates how content is played back */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Null until cacheConnection delivers the service and again after onStop. Every
     * cache-dependent method checks it first and falls back to hidden items, NONE states or
     * service intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted marks that the start-and-bind request was sent, so onStart does not repeat it
     * before the connection arrives.
     */
    private boolean cacheBound, cacheStarted;

    /**
     * Set in onCreate and used only to register receivers in onStart and unregister them in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null only while registered; onStart checks for null to avoid
     * registering twice, and onStop sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /** Options menu items for manipulating cache items */
    private MenuItem gotoTrackItem;
    /**
     * Assigned in onCreateOptionsMenu, so these stay null and are skipped by the visibility
     * updates until the menu has been created.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** For showing progress */
    private SeekBar seekBar;
    /**
     * The views are looked up lazily on first use. onStop clears statusView and seekBar so they
     * are looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;  // showing download progress, stream progress, etc
    private ProgressBar downloadProgress;

    /** Button controls */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Stays -1 until onCreate looks it up from the activity registry.
     */
    int appActivityId = -1;

    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Posts the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // Toolbar and paint color
    private int swatchColor;
    /**
     * Default ARGB value for icon and text tinting, replaced by applyToolbarColor from either the
     * toolbar swatch or the toolbar theme.
     */
    private int toolbarIconColor = 0xDFFFFFFF;

    /* ------------------------------------------------------------------------------------------ */

    /** Shows the episode at the given index of the playlist */
    private void showTrack(int newTrackIndex) {
        // Does nothing when there is no playlist or getItem yields no item for the index, so
        // trackIndex keeps its old value. Only a found item moves trackIndex to the new index.
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;
                String title = item.title;
                String description = item.description;
                String date = "";
                if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
                    // A date that parses is shown as a span relative to now, with minutes as the
                    // smallest unit and abbreviated words. A date string that does not parse is
                    // shown unchanged, and a missing date hides the date view.
                    Date pubDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = item.pubDate;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The text gets 1-based numbers: index 2 in a playlist of 10 items passes 3
                    // and 10 to the x_of_y format.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if ((date != null) && (date.length() > 0)) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description is replaced by the no_description string, so the view
                    // never shows a stale description from an earlier track.
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Refreshes the cache label for the new item and then hides the download bar
                // unless this item is the one downloading. Without this, progress from a previous
                // episode's download would stay on screen.
                updateCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restores any stored position before the duration sets the seek bar maximum.
                restoreProgress(item.uri);
                if (item.duration > 0) {
                    // duration is given in seconds, the seek bar works in ms
                    showTotalTime(FormatUtils.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // For example, a duration of 1800 seconds sets a maximum of 1,800,000 ms,
                        // the same unit that stored progress and service positions use.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The menu items and play/pause controls depend on trackIndex, so they are
                // recomputed only after it has changed.
                updateOptionsVisibility();
                updateCacheMenuItems();
                refreshControls();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppActivities.getActivityName(this, appActivityId)).append(")");
            }
        }
    }

    /**
     * Works out the visibility that download, cancel and delete should have for the shown item. It
     * calls supportInvalidateOptionsMenu only when at least one item actually changes, which
     * avoids rebuilding the menu on every progress broadcast that reaches here.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if ((audioCacheService != null) && (playlist != null)) {
            String currentFileName = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            // Remote episodes that are not yet cached can take download actions; a missing item
            // counts as not downloadable.
            boolean isDownloadable = (item != null ? item.isRemote() && ! audioCacheService.hasCachedFile(currentFileName) : false);
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                // Download shows only when the cache state also allows a new download (it is not
                // queued, downloading, downloaded or playing).
                boolean newVisible = (isDownloadable && isDownloadable(currentFileName));
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = (isDownloadable && isDownloading(currentFileName));
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                // Delete is offered only for remote items that already have a cached file.
                boolean newVisible = (item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileName()));
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        }
        else {
            // Without a bound cache service or a playlist, cache state cannot be known, so all
            // three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /* ------------------------------------------------------------------------------------------ */

    /** Show the cache status of the given file */
    private void updateCacheStatus(String fromUri) {
        // Does nothing before the cache service is bound; cacheConnection calls it again for the
        // current item once the service arrives.
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
            showCacheState(status);
        }
    }

    /** Hide the download progress bar */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            // Looked up lazily because this can run before the download bar has been used.
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /** Restore last seek bar progress (call whenever new track is selected) */
    private void restoreProgress(String fromUri) {
        if (audioCacheService != null) {
            // Stored positions are in ms. A stored value of 0 or less leaves the seek bar and time
            // text as they were.
            int position = audioCacheService.getProgress(fromUri);
            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                showCurrentTime(FormatUtils.formatMillis(position));
            }
        }
    }

    /** Update visibility of menu items when track is changed */
    private void updateOptionsVisibility() {
        //
        // Goto the track index that is currently playing
        //
        if (gotoTrackItem != null) {
            // Go-to-track is shown only while the service holds this playlist and its current
            // index is a different track from the one on screen.
            boolean oldVisible = gotoTrackItem.isVisible();
            boolean newVisible = ((audioService != null) && (trackIndex != -1) && isPlaylistPlaying() && (! isPlaylistCurrent()));
            if (oldVisible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /** Show the current position of the file being played */
    private void showCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /** Show the total length of the file being played */
    private void showTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /** Toggles the visibility of the current time display while blinking */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Makes the current time display blink */
    private void startBlink() {
        if (blinkHandler != null) {
            // Used when playback of this track is paused, so the paused time flashes.
            blinkHandler.start();
        }
    }

    /** Stops the blinking and leaves the current time display visible */
    private void stopBlink() {
        if ((blinkHandler != null) && (currentTimeView != null)) {
            // The view is made visible after stopping, so blinking never leaves the time hidden if
            // it stopped during the invisible phase.
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Setup the controls displayed for when a media file is loaded */
    private void refreshControls() {
        // Maps the service's playback state onto the controls, blinking and status text, in the
        // same way the STATE_CHANGED broadcast handler does. Nothing changes while no service is
        // bound.
        if (audioService != null) {
            // AudioService controls
            setControlsPlaying(audioService.isPlaying());
            // AudioService status
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                // resolveState prefers a known cache state over the playback state, so a
                // downloaded file shows DOWNLOADED instead of PLAYING.
                showCacheState(resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheState(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheState(resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                // While preparing, "buffering" is shown only for remote items that have no cached
                // file, because local and cached files load without network buffering.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isRemote()) {
                        if ((audioCacheService == null) || (audioCacheService.hasCachedFile(item.uri) == false)) {
                            showStatus(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /** Reset the seek bar when no file is loaded. */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        // Called when playback stops, so the next play starts from the beginning on screen.
        showCurrentTime("0:00");
    }

    /** Setup the seek bar when a file is loaded */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call. The method returns before touching views
        // when no audio service is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar == null) || (audioService == null)) {
            return;
        }
        boolean playlistPlaying = ((playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
        // The service is the source of truth only when it holds this playlist and the same track
        // index. Otherwise the bar shows the position stored in the cache service for the shown
        // URI.
        boolean delegateToService = (playlistPlaying && (audioService.trackIndex == trackIndex));
        if (audioService.isPrepared() && delegateToService) {
            // Service duration and position are in ms; a position of 0 or less shows 0:00.
            seekBar.setMax(audioService.getDuration());
            int currentPosition = audioService.getCurrentPosition();
            String message;
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                message = FormatUtils.formatMillis(currentPosition);
            } else {
                seekBar.setProgress(0);
                message = "0:00";
            }
            showCurrentTime(message);
            int duration = audioService.getDuration();
            if (duration > 0) {
                message = FormatUtils.formatMillis(duration);
            } else {
                message = "0:00";
            }
            showTotalTime(message);
            if (audioService.isPlaying()) {
                // Starts the once-a-second refresh. progressUpdater posts itself again while
                // playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // This episode is not loaded in the service, so the stored position is shown; without
            // a cache service or item, the bar is set to zero.
            AudioItem item = ((playlist != null) ? playlist.getItem(trackIndex) : null);
            if ((audioCacheService != null) && (item != null)) {
                int storedPosition = audioCacheService.getProgress(item.uri);
                String message;
                if (storedPosition > 0) {
                    seekBar.setProgress(storedPosition);
                    message = FormatUtils.formatMillis(storedPosition);
                }
                else {
                    seekBar.setProgress(0);
                    message = "0:00";
                }
                showCurrentTime(message);
            }
            else
                seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags act. The service seeks only when this track is loaded, but the
            // position is stored either way, so a later playEpisode starts from it through the
            // SEEK_TO extra.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService == null) {
                        return;
                    }
                    boolean playlistPlaying = ((playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean delegateToService = (playlistPlaying && (audioService.trackIndex == trackIndex));
                    if (delegateToService) {
                        audioService.seekTo(progress);
                    }
                    showCurrentTime(FormatUtils.formatMillis(progress));
                    if (audioCacheService != null)
                        audioCacheService.setProgress(getCurrentFileName(), progress);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This is the same as isPlaying && delegateToService: the pause button shows only when the
        // service is playing this very track.
        setControlsPlaying(! audioService.isPlaying() ? false : delegateToService);
    }

    /**
     * Updates the download status text view
     */
    private void showCacheState(CacheItem.CacheState state) {
        // STOPPED and READY clear the status text; every other state shows its label.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if ((state != CacheItem.CacheState.STOPPED) && (state != CacheItem.CacheState.READY)) {
                statusView.setText(state.getLabel(this));
            }
            else {
                statusView.setText("");
            }
        }
    }

    /**
     * Shows whichever of play or pause fits the state and points the container's click at the
     * opposite action, so tapping anywhere on the buttons area toggles playback.
     */
    private void setControlsPlaying(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /** Returns true if the audio service holds this playlist */
    private boolean isPlaylistPlaying() {
        // True when the service holds this playlist, whichever track of it is loaded.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /** Returns true if the shown track is the current track of the playlist */
    private boolean isPlaylistCurrent() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /** Returns true if the audio service has this playlist and the shown track loaded */
    private boolean isPlayingThisTrack() {
        // Stricter than isPlaylistPlaying: the service's loaded track index must also equal the
        // shown one.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex));
    }

    /** Returns true if URI provided matches the episode shown */
    private boolean isCurrentFile(String fromUri) {
        // A null or empty URI never matches, even when the current file name is empty because no
        // item is shown.
        if ((fromUri != null) && (fromUri.length() > 0)) {
            String currentFile = getCurrentFileName();
            return ((fromUri != null) && fromUri.equals(currentFile));
        }
        return false;
    }

    /** Returns true if the episode is downloading or queued */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        // Queued counts here, so the context menu offers cancel before a download has begun.
        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            return true;
        }
        return false;
    }

    /** Returns true if the file is currently downloading */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        if (state == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /** Returns true if the episode could be downloaded now but is not downloading */
    private boolean isDownloadable(String fromUri) {
        if (audioCacheService == null) return false;
        // Any state other than the four listed, including NONE, allows a download; without a cache
        // service nothing is downloadable.
        CacheItem.CacheState state = audioCacheService.getStatus(fromUri);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING) ||
                (state == CacheItem.CacheState.DOWNLOADED) || (state == CacheItem.CacheState.PLAYING)) {
            return false;
        }
        return true;
    }

    /** Returns the mapped cache state for the indicated file given the current playback state */
    private CacheItem.CacheState resolveState(String fromUri, CacheItem.CacheState playbackState) {
        // For example, a cache state of DOWNLOADED with PLAYING passed in gives DOWNLOADED, while
        // NONE with PLAYING gives PLAYING. Without a cache service the playback state is always
        // returned.
        CacheItem.CacheState result = ((audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE);
        if (result == CacheItem.CacheState.NONE) result = playbackState;
        return result;
    }

    /** Returns the cache state for the indicated file */
    private CacheItem.CacheState getCacheState(String fromUri) {
        return ((audioCacheService != null) ? audioCacheService.getStatus(fromUri) : CacheItem.CacheState.NONE);
    }

    /** Returns the seek position of the seek bar (currently-played episode) from beginning in ms */
    private int getSeekProgress() {
        // Returns ms, or 0 when there is no seek bar; playEpisode sends this value as the start
        // position.
        return ((getSeekBar() != null) ? seekBar.getProgress() : 0);
    }

    /** Returns the URL of the current audio item */
    private String getCurrentFileName() {
        // Returns the shown item's URI, or an empty string when there is none. Callers compare
        // broadcast URIs against this value, and the cache service uses it as the key.
        String currentFileName = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                currentFileName = currentItem.uri;
            }
        }
        return currentFileName;
    }

    /**
     * Sets free text such as download progress or errors, while showCacheState sets a label
     * derived from a state.
     */
    private void showStatus(String status) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) statusView.setText(status);
    }

    private void startAudioService(Intent serviceIntent) {
        // The service is started as well as bound, so it keeps running after onStop unbinds. When
        // already bound, the seek bar is refreshed now; otherwise onServiceConnected refreshes it.
        startService(serviceIntent);
        if (! audioBound) {
            audioBindPending = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /** Pause currently-playing episode and show pause state */
    private void pauseEpisode() {
        // Acts only when the service has this playlist and track loaded. The cache entry is marked
        // PAUSED before the PAUSE intent is sent, so the cached state matches the player.
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)) {
            if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /** Start the episode playing using the given play mode */
    private void playEpisode(PlayMode playMode) {
        // Chooses how to play the shown item. Local files and assets play directly. Remote items
        // play from the cache if a file is cached, stream in STREAM mode, or else start a download
        // that plays when done. Each path first stores the current seek position.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service before the PLAY intent, so its TRACK_INDEX
                // extra refers to this playlist.
                audioService.setPlaylist(playlist);
                // The same player type value is sent as an extra and checked by the broadcast
                // receiver and onServiceConnected to recognise this activity's playback.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
                    // The position the user dragged to is passed as SEEK_TO and also stored, so
                    // playback resumes from the seek bar position.
                    int position = getSeekProgress();
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, position);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
                else if ((! currentItem.isUnsupported()) && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCachedFile(currentItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
                            int position = getSeekProgress();
                            intent.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
                            audioCacheService.setProgress(currentItem.uri, position);
                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            boolean playingThisTrack = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri));
                            // Even with a cached file, the label reads STREAMING while the service
                            // is still streaming this same file.
                            if (playingThisTrack && audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            }
                            showCacheState(state);
                            startAudioService(intent);
                        }
                        else {
                            if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
                                audioCacheService.setProgress(currentItem.uri, position);
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                boolean playingThisTrack = ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri));
                                // For uncached items, the label is PLAYING only when the service
                                // is already playing this item from a file, and STREAMING
                                // otherwise.
                                if (playingThisTrack && audioService.isPlayingFromFile()) {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                showCacheState(state);
                                startAudioService(intent);
                            } else {
                                // In download mode nothing happens if the item is already queued,
                                // downloading, downloaded or playing.
                                if (! isDownloadable(currentItem.uri)) return;
                                String fromUri = currentItem.uri;
                                if ((fromUri != null) && (fromUri.length() > 0)) {
                                    // Check on external storage
                                    if (NetworkUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(currentItem.uri, getSeekProgress());
                                        // The pending intent built for this track is handed to the
                                        // cache service for when the download finishes. A false
                                        // return from startDownload shows an error toast.
                                        if (! audioCacheService.startDownload(fromUri, false, true, Podcast34609.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next()))) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Remote playback needs the cache service to tell cached from uncached, so
                        // nothing plays until it is bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Taps use playMode, which onStart reloads from preferences, so a preference change applies
     * the next time the activity starts.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final PauseClickListener pauseClickListener = new PauseClickListener();
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pauseEpisode();
        }
    }

    /**
     * Lazily finds the seek bar; callers then use the seekBar field directly after this null
     * check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Runs on the main thread through postDelayed. While paused it makes one last update
            // and then stops, because it posts itself again only while the service is playing.
            if ((seekBar != null) && (audioService != null) &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistPlaying = ((playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean playbackActive = (playlistPlaying && (audioService.trackIndex == trackIndex));
                // Other tracks in the service leave the bar alone, though polling continues while
                // anything plays.
                if (playbackActive) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(FormatUtils.formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/* ------------------------------------------------------------------------------------------ */

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type for this screen.
        return getString(R.string.Podcast34609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen and leaves the window color to the base activity's
        // default handling.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/* ------------------------------------------------------------------------------------------ */

    private static MivorioActivity.MaterialParentChecker parentChecker = new MivorioActivity.MaterialParentChecker();
    @Override
    protected boolean isParentReachable() {
        // Uses one shared static checker with the "material" key for every instance.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    protected void setContentView() {
        // Loads the episode layout, whose music_controls stub onCreate then inflates.
        setContentView(R.layout.audio_episode_main);
    }

	/* ------------------------------------------------------------------------------------------ */

    /** Handle communication with the AudioService */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder holds a reference to the service that can be empty; in that case the
            // activity stays unbound and this callback ends here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Runs before the playlist is reconciled, with the playlist the activity had when the
            // service connected.
            updateSeekBar();
            Playlist servicePlaylist;
            if (playlist != null) {
                servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. A same playlist is adopted so both
                // share one instance. A different one replaces the service's only when that
                // playlist is not preparing, playing or paused, so active playback elsewhere is
                // not cut off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();

                // Blink the time display if this track is paused
                if ((audioService != null) && ((playlist != null) && (playlist.getCurrentIndex() == trackIndex)) && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isSameItem(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, the activity adopts the service's playlist only if
                // its player type matches and the playlist names this activity class or contains
                // its key, and then shows the service's current track.
                servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast34609_Episode.this.getClass().getName();
                        boolean validPlaylist = activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.activityKey);
                        if (validPlaylist) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        public void onServiceDisconnected(ComponentName comp) {
            // The service is gone, so cleanup runs without unbinding; onStop still unbinds while
            // audioBindPending is set.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // cacheBound is set even when the reference is empty, so onStart will not start and
            // bind again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file and then preloads this feature's file; a LOADED
                // broadcast for either one refreshes the menu.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast34609_cache.dat");

                // Update state of menu items
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);

                        // Stored progress is restored only when the service is not playing this
                        // track, because the service position is more current.
                        boolean playbackActive = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
                        if (! playbackActive) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

	/* ------------------------------------------------------------------------------------------ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34609_activity_title);

        // Inflates the controls into the stub. An inflated id of View.NO_ID keeps the id set in
        // the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The existing comment explains NO_ID. A stub that inflates nothing is hidden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the play, pause or buttons views opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (appActivityId == -1) {
            // The id is resolved once per instance, by class name.
            appActivityId = AppActivities.getActivityId(this, "com.mivorio.dev711371.app852507.Podcast34609");
        }

        if (savedInstanceState != null) {
            // The restored index is kept in trackIndex, and onStart then shows it because
            // trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                // Reads the requested index from the launch intent, defaulting to -1, and shows it
                // against the manager's current playlist.
                int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast34609_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrackIndex);
            }
        }
    
        // Ads load into contentAdLayout here and again on delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set initial control colors
        applyToolbarColor(-1);
    }

    /** Applies the given text color (or the toolbar theme's, for -1) to the playback controls */
    private void applyToolbarColor(int swatch) {
        // A value of -1 means use the toolbar theme's text color. If the theme attribute cannot be
        // resolved, the previous color stays.
        if (swatch != -1) {
            toolbarIconColor = swatch;
        }
        else {
            int textAttributeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (textAttributeId != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, textAttributeId));
            }
        }

        // Play and pause icons are tinted with SRC_IN so only their shapes take the color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers remote episodes that are not cached yet: download, cancel, stream
            // and playback items.
            if ((item != null) && item.isRemote() && ! audioCacheService.hasCachedFile(getCurrentFileName())) {
                if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState state;
                // The state is read once inside the condition. Streaming is offered only when the
                // item is not already streaming, downloading, downloaded, playing or paused.
                boolean streamable = (audioCacheService != null) && (((state = audioCacheService.getStatus(getCurrentFileName())) != CacheItem.CacheState.STREAMING) &&
                        (state != CacheItem.CacheState.DOWNLOADING) && (state != CacheItem.CacheState.DOWNLOADED) &&
                        (state != CacheItem.CacheState.PLAYING) && (state != CacheItem.CacheState.PAUSED));
                if (streamable) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null) {
                if (! isPlayingThisTrack() || (! audioService.isPlaying())) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (! isPlayingThisTrack() || (! audioService.isPlaying())) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the seek bar has moved past zero.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips ids already in the menu, so a repeated add does not create a duplicate entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int title) {
        MenuItem menuItem = contextMenu.findItem(id);
        if (menuItem == null) {
            contextMenu.add(0, id, 0, title);
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled;
        // Cases that break fall through to the analytics call and return handled; cases that
        // return true skip it.
        switch (menuItem.getItemId()) {
            case 11: // Download and play
                {
                    // A missing playlist or item still counts as handled, so the base class does
                    // not act on this id.
                    if (playlist == null) return true;
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item == null) return true;

                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast34609.buildPendingPlayIntent(this, playlist,
                            trackIndex, item.title, requestCode);
                    // A bound service is called directly. Otherwise a DOWNLOAD intent with
                    // autoplay and the pending play intent starts the cache service, so the
                    // request still goes through.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFileName(), false, true, playIntent);
                        handled = true;
                    }
                    else {
                        // AudioCacheService is not bound
                        Intent downloadIntent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentFileName());
                        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                        handled = true;
                    }
                    break;
                }
            case 12: // Download only
                {
                    if (audioCacheService != null) {
                        // Downloads without autoplay; the unbound path sends the same request with
                        // AUTOPLAY false.
                        audioCacheService.download(getCurrentFileName(), false);
                    }
                    else {
                        // AudioCacheService is not bound
                        intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                    return true;
                }
            case 13: // Cancel download
                {
                    if (audioCacheService != null) {
                        audioCacheService.cancelDownload(getCurrentFileName());
                    }
                    return true;
                }
            case 14: // Stream only
                {
                    playEpisode(PlayMode.STREAM);
                    handled = true;
                    break;
                }
            case 15: // Play
                {
                    playEpisode(playMode);
                    handled = true;
                    break;
                }
            case 16: // Pause
                {
                    // Pause applies only when this track is the one loaded in the service.
                    if (isPlayingThisTrack()) {
                        pauseEpisode();
                    }
                    return true;
                }
            case 17: // Stop
                {
                    // Stop is sent whenever the service holds this playlist, even if it is playing
                    // a different track.
                    if (isPlaylistPlaying()) {
                        intent = new Intent("com.mivorio.dev711371.app852507.audio.action.STOP", null,
                                getApplicationContext(), AudioService.class);
                        startService(intent);
                    }
                    return true;
                }
            case 18: // Rewind
                {
                    if (isPlaylistPlaying()) {
                        // Seeks the service to zero and clears stored progress for the playlist's
                        // current item, which can differ from the shown one. The bar is reset only
                        // when this track is the one loaded.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            if (playlist != null) {
                                AudioItem item = playlist.getCurrentItem();
                                if (item != null) {
                                    audioCacheService.setProgress(item.uri, 0);
                                }
                            }
                        }
                        if ((getSeekBar() != null) && isPlayingThisTrack()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                    return true;
                }
            case 19: // Delete download
                {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCache(getCurrentFileName());
                    }
                    else {
                        // AudioCacheService is not bound
                        intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentFileName());
                        startService(intent);
                    }
                    return true;
                }
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return handled;
    }

	/* ------------------------------------------------------------------------------------------ */

    /** Receives playback broadcasts from the AudioService */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts: state changes, positions, track changes and errors. A
            // now-playing text change needs no update.
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev711371.app852507.extra.CURRENT_ITEM");
                // Only the matching player type counts; any other player, or no playlist or item,
                // resets the controls to stopped.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)) {
                    boolean trackIndexIsCurrent = (playlist.getCurrentIndex() == trackIndex);
                    CacheItem.CacheState state;
                    if (trackIndexIsCurrent && currentItem.isSameItem(playlist.getCurrentItem())) {
                        // Enum.valueOf throws on an unknown name and throws NullPointerException
                        // when the STATE extra is missing.
                        boolean playing = (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing);
                        setControlsPlaying(playing);
                        if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
                            updateSeekBar();
                            stopBlink();
                            state = resolveState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        }
                        else if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Paused) {
                            startBlink();
                            state = CacheItem.CacheState.PAUSED;
                        }
                        else if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Stopped) {
                            resetSeekBar();
                            stopBlink();
                            state = resolveState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        }
                        else if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if ((item != null) && item.isRemote()) {
                                    if ((audioCacheService == null) || (audioCacheService.hasCachedFile(item.uri) == false)) {
                                        showStatus(Podcast34609_Episode.this.getString(R.string.buffering));
                                    }
                                }
                            }
                            // Returns before showCacheState so the buffering text is not
                            // overwritten.
                            return;  // Skip next step
                        }
                        else {
                            return;  // Skip next step
                        }
                        showCacheState(state);

                        // After playback starts, the go-to-track item may need to hide or show.
                        if (AudioService.PlaybackState.valueOf(sState) == AudioService.PlaybackState.Playing) {
                            updateOptionsVisibility();
                        }
                    }
                    else {
                        // Another track of this playlist changed state, so this screen shows as
                        // stopped.
                        resetSeekBar();
                        setControlsPlaying(false);
                        stopBlink();
                    }
                }
                else {
                    resetSeekBar();
                    setControlsPlaying(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the file in the FILE extra and default to 0. The new
                // position is also stored as this file's progress.
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra gives -1, which is passed to showTrack unless it equals
                // trackIndex.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.mivorio.dev711371.app852507.broadcast.ERROR".equals(action)) {
                // Errors show only while the activity is bound to the service.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives download progress broadcasts from the file downloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles progress, cancel and error broadcasts from the downloader, for the shown
            // file only.
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    long downloadProgressInBytes = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.TOTAL_BYTES", 0);
                    // With a known total, bytes are scaled before reaching the int-based
                    // ProgressBar, and the bar hides once progress reaches the maximum. With an
                    // unknown total of 0, only the downloaded size is shown as text.
                    if (totalBytes > 0) {
                        showStatus(FormatUtils.formatProgress(context, downloadProgressInBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = FormatUtils.scaleBytes(downloadProgressInBytes);
                        int max = FormatUtils.scaleBytes(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        showStatus(FormatUtils.formatSize(context, downloadProgressInBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Called on each progress update, but it invalidates the menu only when
                    // visibility changes.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // An error message from the broadcast is shown in the error_message
                        // format; without one, the generic ERROR label is shown.
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles cache service events for the shown file; LOADED is checked against the two
            // cache file names selected in onStart and cacheConnection.
            if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast34609_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled the same way.
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showCacheState(CacheItem.CacheState.DOWNLOADED);
                    if ((fromUri != null) && (audioCacheService != null) && (playlist != null)) {
                        // Uses -1 to mean no service is bound. In that case only the status is
                        // stored, and the saved progress is kept.
                        int currentPosition = -1;
                        if (audioService != null) {
                            currentPosition = audioService.getCurrentPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    // The deleted message stays for 4500 ms before the runnable restores a status
                    // from the player or the cache.
                    showStatus(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    // The player state wins over the cache state while the service
                                    // is playing or paused.
                                    if (audioService.isPlaying()) showCacheState(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused()) showCacheState(CacheItem.CacheState.PAUSED);
                                    else
                                        if (audioCacheService != null) showCacheState(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                else {
                                    if (audioCacheService != null) showCacheState(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);  // Show message, pause, then return
                    }
                    Toast.makeText(Podcast34609_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    showCacheState(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the URI in the FILE extra, while other cache events use
                // FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        showStatus(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheState(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    String sStatus = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATUS");
                    if (sStatus != null) {
                        // valueOf throws for a status name the enum does not have.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(sStatus);
                        showCacheState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none, which leaves the backgrounds unchanged. The text color is
        // applied either way, and -1 there falls back to the theme color.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }

        // Apply the text color to the controls
        applyToolbarColor(textColor);
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    public void onStart() {
        // The order matters: the playlist and track come first, then the play mode, then the
        // service bindings and receivers. onStop reverses the bindings and receivers.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast34609_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int requestedTrackIndex;
            // A saved or earlier index takes priority over the launch intent's TRACK_INDEX extra.
            if (trackIndex != -1) {
                requestedTrackIndex = trackIndex;
                showTrack(requestedTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrackIndex != -1) {
                        showTrack(requestedTrackIndex);
                    }
                }
            }
        }

        // Reloaded on every start, so preference changes take effect when the user returns from
        // the preferences screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((! audioBound) && (! audioBindPending)) {
            // Only binds; BIND_AUTO_CREATE creates the service, and startAudioService starts it
            // later when playback begins.
            audioBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev711371.app852507.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((! cacheBound) && (! cacheStarted)) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so downloads continue after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // Already bound, so only the cache files are selected and preloaded again.
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast34609_cache.dat");
            }
        }

        // Registered here and unregistered in onStop, so broadcasts reach the activity only while
        // it is visible.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // With no bound service, updateSeekBar returns right after finding the seek bar again;
        // onServiceConnected calls it again once bound.
        updateSeekBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Restored in onCreate, so the same episode is shown after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks for the cache to be saved before the reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // A pending bind must also be undone, because bindService was called even if no connection
        // has arrived yet.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // These views are looked up again after restart, so no stale references are kept.
        statusView = null;
        seekBar = null;
    }

	/* ------------------------------------------------------------------------------------------ */
    
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent, so later getIntent calls in onStart read the new
            // TRACK_INDEX.
            setIntent(intent);
            Playlist currentPlaylist = Podcast34609_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrackIndex != -1) {
                showTrack(requestedTrackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads ads again into the same layout when the base activity asks for a delayed load.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

	/* ------------------------------------------------------------------------------------------ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the cache and go-to-track items so later state changes can toggle
        // them without rebuilding the menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is always shown as a toolbar action with its icon; it is removed entirely when
        // sharing is off.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on each menu preparation. Go-to-track shows when the service holds this
        // playlist and its current index is valid and not the shown track.
        if ((gotoTrackItem != null)) {
            boolean show = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                show = isThisPlaylist && (index != -1) && (index != trackIndex);
            }
            gotoTrackItem.setVisible(show);
        }
        
        // Same rules as updateCacheMenuItems, except cancel also shows for queued downloads, and
        // all three hide when downloads are disabled.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentFileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null ? item.isRemote() && ! audioCacheService.hasCachedFile(currentFileName) : false);
            if (downloadItem != null) {
                boolean visible = (isDownloadable && isDownloadable(currentFileName));
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                boolean visible = (isDownloadable && isQueuedOrDownloading(currentFileName));
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                boolean visible = (item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentFileName()));
                deleteItem.setVisible(visible);
            }
        }
        else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        String shareText;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.download:
                // The unbound path starts the cache service with a DOWNLOAD intent and AUTOPLAY
                // false instead of dropping the request.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                    handled = true;
                }
                else {
                    // AudioCacheService is not bound
                    intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
                    startService(intent);
                    handled = true;
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                handled = true;
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFileName());
                }
                else {
                    // AudioCacheService is not bound
                    intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A current index of -1 shows a no_current_track toast instead of switching
                    // tracks.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        handled = true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.rewind:
                // Same rewind steps as the context menu item.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCacheService.setProgress(item.uri, 0);
                            }
                        }
                    }
                    if ((getSeekBar() != null) && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                handled = true;
                break;
            case R.id.share:
                // Builds "title (subtitle, description, date) uri". For example, with no subtitle
                // it gives "T (D, <date>) uri". A date that does not parse is left out. Without a
                // playlist, the activity title is used; an item that cannot be found gives empty
                // text.
                shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemTitle = item.title;
                        String itemSubtitle = item.subtitle;
                        String itemDescription = item.summary;
                        String itemDate = item.pubDate;
                        boolean hasSubtitle = ((itemSubtitle != null) && (itemSubtitle.length() > 0));
                        boolean hasDescription = ((itemDescription != null) && (itemDescription.length() > 0));
                        boolean hasDate = ((itemDate != null) && (itemDate.length() > 0));
                        shareText = itemTitle;
                        if (hasSubtitle || hasDescription || hasDate) {
                            shareText += " (";
                            if (hasSubtitle) {
                                shareText += itemSubtitle;
                                if (hasDescription) {
                                    shareText += ", " + itemDescription;
                                }
                                if (hasDate) {
                                    Date dtItemDate = DateParser.parse(itemDate);
                                    if (dtItemDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, dtItemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDescription) {
                                shareText += itemDescription;
                                if (hasDate) {
                                    Date dtItemDate = DateParser.parse(itemDate);
                                    if (dtItemDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this, dtItemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dtItemDate = DateParser.parse(itemDate); if (dtItemDate != null) shareText += DateUtils.formatDateTime(this, dtItemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += item.uri;
                    }
                    else {
                        shareText = "";
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format and sent to any app that accepts
                // plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent only while the service holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev711371.app852507.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }
}
