package com.mivorio.dev711371.app852507;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev711371.app852507.AudioService.PlaybackState;
import com.mivorio.dev711371.app852507.CacheItem.CacheState;
import com.mivorio.dev711371.app852507.Playlist.PlaybackOrder;
import com.mivorio.dev711371.app852507.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Listens to its own transport buttons through onClick, and to row taps and row context-menu
 * requests from EpisodeAdapter through onEpisodeClick and onEpisodeMenu.
 */
public class Podcast34609 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter
        .OnEpisodeMenuListener {
    /**
     * Context-menu group ids. onEpisodeMenu passes one as the group and the list position as the
     * item id, and onContextItemSelected switches on the group to choose the action.
     */
    private final static int CONTEXT_GROUP_SHARE = 4;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes, so
     * onRequestPermissionsResult can tell which sound type the grant was for.
     */
    private final static int CONTEXT_GROUP_SET_AS_RINGTONE = 1;
    private final static int CONTEXT_GROUP_SET_AS_NOTIFICATION = 2;
    private final static int CONTEXT_GROUP_SET_AS_ALARM = 3;
    private final static int CONTEXT_GROUP_GET_TRACK_INFO = 6;
    /**
     * Dialog ids for showDialog and removeDialog. They are a separate id space from the menu
     * groups, so sharing the values 2 and 3 with them causes no clash.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;
    /**
     * Cache file selected in the cache service on every bind or start; a LOADED broadcast naming
     * this file or CACHE_SERVICE_FILENAME triggers a cache refresh.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * File that the playlist manager loads, saves and expands into for this screen; the same name
     * goes into the load PendingIntent attached to play intents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast34609_playlist.json";
    private static final String CACHE_SERVICE_FILENAME = "Podcast34609_cache.dat";
    /**
     * Keys in this activity's private preferences; saveListState writes all three and
     * restoreScrollPosition reads KEY_LIST_INDEX.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    /**
     * When false, onEpisodeMenu leaves out both download entries for remote episodes.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.MaterialParentChecker parentChecker;

    static {
        parentChecker = new MivorioActivity.MaterialParentChecker();
    }

    /**
     * Uri compared by hasNewHtml; a live item whose uri equals it gets its info dialog without
     * starting a network task. Kept across recreation under the "LastBad7Html" key.
     */
    private volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager rather than being built in place;
     * onStop saves it and onRestart reloads it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; cleared the first
     * time playback is started or skipped with both a playlist and a service present.
     */
    private boolean needsInitialPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action view swapped for a spinner. It is null until onCreateOptionsMenu runs, so
     * refreshProgressShown remembers a spinner requested before then.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShown;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist needs expansion and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Fields read by onPrepareDialog to fill the track info dialog. onSaveInstanceState saves them
     * so the dialog's content survives recreation; an empty or null value hides that row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose track info is being fetched. Non-null while a fetch is requested or running;
     * parcelled into saved state so onCreate can tell that one was pending.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task; the progress dialog's cancel and onDestroy cancel it through this
     * reference.
     */
    BackgroundTask currentTask;
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    /**
     * cacheStarted marks a start-and-bind in flight before cacheBound becomes true in
     * onServiceConnected; onStart checks both so only one bind is requested, and onStop unbinds if
     * either is set.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheRefreshTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last status line shown, kept so it can be saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Index of this screen in the app's activity list, looked up once in onCreate; used to name
     * the screen in the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Pending ring-tone request; -1 in both means none. The two request methods set them, and
     * every outcome (grant, denial, cancel, settings refused) resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One reused Toast, so repeated repeat-mode taps replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int savedWidth = -0x20000001;
    private int savedHeight = -0x20000001;
    /**
     * audioBound is set by onServiceConnected; audioBindRequested blocks a second bindService
     * during the gap between requesting the bind and being connected.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created on the activity's thread and used to move task callbacks, which may arrive on a
     * background thread, onto that thread before touching dialogs or views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; -1 until then or when no display is
     * available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Consumed once,
     * by whichever of onServiceConnected and refreshList sees both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, either adopts the service's copy of this playlist or hands the service this one,
     * then refreshes cache state and starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its serviceReference may yield null,
            // which the following null check allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is some other playlist is left alone, so
                // connecting does not interrupt what the service is already playing.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already has this playlist - use its copy
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means this screen and the service share
                        // one current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setPendingStart(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // An empty or missing service playlist is replaced with this screen's, so
                    // later transport commands apply to these episodes.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPendingStart(true);
                }
                startCacheRefresh();
                // A launch-requested track wins over the default first-track start, and both flags
                // are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialPlay = false;
                } else if (needsInitialPlay) {
                    playTrack(0);
                    needsInitialPlay = false;
                }
            }
            // goto_current_track's visibility depends on audioService, so the options menu is
            // prepared again now that it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy, which is why
            // playTrack may still see a service while audioBound is false.
            audioBound = false;
        }
    };

    /**
     * On connect, selects and preloads this screen's cache files, gives the adapter the service so
     * rows can show download state, and reconciles cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadCache(CACHE_SERVICE_FILENAME);
            // Marks a pending start again when the audio service is already playing this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setPendingStart(true);
            }
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);
            // Run here because CacheRefreshTask does nothing until both a playlist and a cache
            // service exist.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The adapter stops reading cache state at once; audioCacheService itself is cleared
            // only in onStop.
            audioCacheApi = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    // Toggles the visibility of the current time text
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time text every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position directly rather than waiting for a POSITION_CHANGED
            // broadcast.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is none; the bar gets -1 and the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself a second later only while the service reports playing, so
                    // the updates stop on their own once playback pauses or stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast34609.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Extras do not make PendingIntents
     * distinct, so callers pass a fresh request code to keep one track's intent from matching
     * another's; with flags 0 an existing match would be returned as is.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService: track index, player type 2, playlist id when a
     * playlist is given, the manager's action prefix, an optional non-empty title, and a
     * PendingIntent wrapping the manager's load intent for PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_MANAGER_PREFIX", Podcast34609_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev711371.app852507.extra.TITLE", title);
        Intent loadIntent = Podcast34609_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // RequestCodes.next() gives each load PendingIntent its own request code, so building a
        // new one does not hand back one created earlier.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text "listening to" for one episode. Example: title "Ep 5", artist "Ann",
     * no album, a pubDate that parses gives "Ep 5 (Ann, <short date>) " plus the uri, which is
     * then wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            // With a title, the text is the title, an optional parenthesised detail list, a space
            // and the uri; without a title, only a non-empty uri is used.
            if (title != null && title.length() > 0) {
                description = title;
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Artist, album and date are joined with ", " in that order; the first present one
                // opens the list without a leading comma.
                if (hasArtist || hasAlbum || hasDate) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasDate) {
                            // A pubDate that DateParser cannot parse adds nothing, even though
                            // hasDate was true.
                            Date date = DateParser.parse(pubDate);
                            if (date != null) description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            if (date != null) description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        if (date != null) description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    description += ")";
                }
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every path goes through the listening_to format, including a null item, which passes an
        // empty description.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Runs the ring-tone action once storage write permission is held, asking for it first when
     * needed. gid and itemIndex are stored before anything else because the dialog and permission
     * callbacks read them from the fields.
     */
    private void requestStoragePermissionFor(int gid, int itemIndex) {
        pendingRequestCode = gid;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            // No permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the stored group id, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Podcast34609.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Any answer other than OK, and cancelling the dialog, drops the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No permission - ask user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, gid);
            }
        } else {
            // Permission already held: the action runs at once and the pending state is cleared
            // here because no callback will follow.
            switch (gid) {
                case CONTEXT_GROUP_SET_AS_RINGTONE: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_GROUP_SET_AS_NOTIFICATION: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_GROUP_SET_AS_ALARM: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the given maximum
     * age. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.LOAD", null, this,
                Podcast34609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from a live stream's info and opens the info dialog. May be
     * called from a task callback, so the task state is cleared right away and all dialog work is
     * posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity; that instance, like null, means
                    // there is no stream data, and only the episode title is shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        if (streamInfo.description().length() > 0) {
                            // A non-empty stream description is put under the title after a blank
                            // line, using the platform line separator.
                            trackInfoTitle = item.title + sep + sep + streamInfo.description();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The detail text holds the online or offline status followed by listener
                        // counts, peak, maximum and bitrate, one per line.
                        shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += sep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo
                                .uniqueListeners);
                        shoutcast += sep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcast += sep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcast += sep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // live streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields set above into the
                    // dialog's views.
                    showDialog(SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when each exists and saves it under
     * REPEAT_MODE, where getRepeatMode reads it back. A null or empty message skips the toast,
     * which the options menu uses for silent changes.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // This preferences file name is shared with getRepeatMode; both must keep the same name
        // for the saved mode to be found.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app852507.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener
            onCancelListener) {
        // Both buttons go to one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False when the path is null or empty; otherwise checks the file behind the cached path.
     */
    private boolean isCachedFilePresent(String path) {
        return path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setStatusText(String text) {
        // Stored first so the text is saved even when the view is not yet found.
        statusText = text;
        // The view is looked up once and cached; playTrack and onStop set the cache to null so the
        // next call looks it up again.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and cached; onStop does not clear this cache, unlike trackTitleView.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Asks the user to allow this app to change system settings, which setting a ringtone needs.
     * On OK the system write-settings screen opens with request code 50, and onActivityResult
     * continues to the storage permission step.
     */
    private void requestWriteSettingsFor(int gid, int itemIndex) {
        pendingRequestCode = gid;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        @SuppressLint("InlinedApi")
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri sends the settings screen straight to this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app852507"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Refusing, or any answer other than OK, ends the ring-tone request.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping its current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; with no service playlist the new one is
        // simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist no longer matches this screen's list, the current
                // track has to be found again in the new list before it is installed.
                if (!currentPlaylist.matches(playlist)) {
                    // A different playlist in the service is left untouched, and the method
                    // returns before setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept only while it still points at the item being
                    // played; otherwise the item is searched in the new list, first as an item,
                    // then by uri. Example: index 3 no longer holds the playing item, which is
                    // found at 5, so 5 is used.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state so rows and menus show the true
                // state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes pos the current index and asks the service to play it. The item is taken from the
     * adapter, so nothing starts before refreshList has set an adapter or while audioService is
     * null.
     */
    private void playTrack(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        final EpisodeAdapter audioAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioAdapter != null ? audioAdapter.getItem(pos) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPendingStart(true);
            // The intent uses the service's own play action and class, so the service handles it
            // as a normal start command with the track index.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", pos);
            if (audioCacheService != null) {
                // The cache service's stored progress for the uri, when 0 or more, is sent as
                // SEEK_TO so playback resumes where it stopped; a negative value adds no seek.
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0)
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", seekTo);
            }
            startService(intent);
            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;
            // The service may have disconnected while audioService still holds a reference;
            // binding again restores the connection with the same intent.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * a telephony radio for ringtones only; each failure shows a toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int currentIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(currentIndex) ? playlist.getItem(currentIndex) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. setAsRingtone is only called with the three handled types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String podcastEventName() {
        // Returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Re-expands the playlist from resources through the playlist manager. A fresh playlist
     * skeleton is published with setCurrentPlaylist, then EXPAND is sent with the four resource
     * arrays and SAVE_AFTER_EXPANDING. The refresh spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast arrives.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast34609_PlaylistManager.class);
        // Unlike onCreate, this builder is not filled with fromResources; the resource ids travel
        // in the intent extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Podcast34609/podcast_playlist_2";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34609_Episode";
        Playlist playlist = builder.build();
        Podcast34609_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34609_track_files);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34609_track_titles);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34609_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34609_track_types);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist: creates the adapter the first time, otherwise hands it the new
     * list and cache service, then restores the saved scroll position. With both a playlist and a
     * service it may start playback, taking the launch-requested track before the initial
     * first-track play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout
                    .podcast_list_row_podcast34609));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads active || (paused && other playlist).
                // Example: paused on this same playlist gives false and keeps the pause; paused on
                // another playlist gives true and starts this one.
                boolean autoPlay = audioService.isActive() ||
                        audioService.isPaused() && !samePlaylist;
                if (autoPlay)
                    playTrack(autoPlayTrack);
                // The requested track is consumed whether or not playback started, so it never
                // fires twice.
                this.autoPlayTrack = -1;
            } else {
                // Without a pending initial play there is nothing more to do.
                if (!needsInitialPlay) return;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean autoPlay = audioService.isActive() ||
                        audioService.isPaused() && !samePlaylist;
                if (autoPlay)
                    playTrack(0);
            }
            // Without a service, needsInitialPlay stays set so onServiceConnected can start
            // playback once bound.
            needsInitialPlay = false;
        }
    }

    /** The mode setRepeatMode saved, OFF until one is. */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app852507.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
        return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Gives the playback order used by the playlist builders, the loaded-playlist handlers and the
     * shuffle indicator. The value from the first assignment is the one returned, so every caller
     * gets SEQUENTIAL.
     */
    private PlaybackOrder getShuffleMode() {
        PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        if (playbackOrder == null) {
            if (playlist != null)
                playbackOrder = playlist.playbackOrder;
            else if (audioService != null)
                playbackOrder = audioService.getPlaybackOrder();
            else
                playbackOrder = PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to the top when nothing
     * has been saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Runs in onPause and before a manual refresh, so the list position survives both recreation
     * and a reload.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example a row taller than
            // the list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        // Playback state and current index are stored only when a playlist exists;
                        // the scroll index is always written.
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is playing this screen's playlist; decides whether prev and next go to
     * the service and whether AudioServiceReceiver handles a broadcast at all.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each call starts a new task and replaces the field, so onStop can cancel only the most
     * recent one. On the default AsyncTask executor several calls run one after another.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Publishes the playlist to the manager and asks it to write PLAYLIST_FILENAME; called from
     * onStop and after a playlist finishes loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.action.SAVE", null, this,
                Podcast34609_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast34609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row through AdLoader.navigate. Negative positions
     * such as RecyclerView.NO_POSITION are ignored, and the playlist is published through
     * setCurrentPlaylist before navigating.
     */
    @Override
    public void onEpisodeClick(int position) {
        // Open the episode screen for the selected position
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast34609_Episode.class);
        // CLEAR_TOP brings an existing episode screen to the front instead of stacking another
        // copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast34609_PlaylistManager.setCurrentPlaylist(playlist);
        NavigationCommand command = new NavigationCommand(this, intent);
        AdLoader.navigate(this, command);
    }

    /**
     * Fills a row's context menu from the episode's cache and playback state. Every entry uses the
     * action as group and the position as item id, which onContextItemSelected reads back. Without
     * a cache service only the header and Share are added.
     */
    @Override
    public void onEpisodeMenu(ContextMenu menu, int position) {
        // Context menu requested for position
        if (playlist == null) {
            // no playlist found - nothing to do
            return;
        }
        if (!playlist.isValidIndex(position)) {
            // not a valid position - nothing to do
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // Remote episodes that are downloadable but have no cached file get the download and
            // stream choices; all other episodes get the play choices in the else branch.
            if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.hasCachedFile(item.uri)) {
                // Remote item that has not been downloaded yet
                if (downloadEnabled) {
                    CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Download is offered only while the entry is not queued, downloading,
                    // downloaded or playing. Example: a STREAMING episode gets Download but not
                    // Download-and-play.
                    boolean canDownload = downloadState != CacheState.QUEUED && downloadState != CacheState.DOWNLOADING
                            && downloadState != CacheState.DOWNLOADED && downloadState != CacheState.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheState.STREAMING)
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheState.DOWNLOADING)
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                CacheState streamState = audioCacheService.getStatus(item.uri);
                // Stream is hidden while the episode is already streaming, downloading, downloaded
                // or playing.
                if (streamState != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
                        && streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING)
                    menu.add(CONTEXT_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                // True only when the service is playing this playlist and this row is its current
                // index.
                boolean currentPlayItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position);
                if (currentPlayItem && audioService.isPlaying())
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                // Stop needs a playing or paused current item; Rewind is added only once the
                // position is past 0.
                if (currentPlayItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean currentPlayItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position);
                // This branch reads the playlist's stored playback state rather than asking the
                // service.
                PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this row is the current one and already playing.
                if (!currentPlayItem || playbackState != PlaybackState.Playing)
                    menu.add(CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                if (currentPlayItem) {
                    if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    if (playbackState != PlaybackState.Stopped)
                        menu.add(CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0)
                        menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when a cached file exists for the uri.
                if (item != null && audioCacheService.hasCachedFile(item.uri))
                    menu.add(CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            }
        }
        if (contextShareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34609_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability of the "material" parent through the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettingsFor.
     * The result code is not used; canWriteSettings is asked again, and a still-pending request
     * moves on to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Request is still pending - proceed to ask for storage permission
                        requestStoragePermissionFor(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        // Other request codes go only to the superclass, which is called in every case.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by view id; each branch returns, and an unknown
     * id or null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the PLAY intent, so the track index in
                    // the intent refers to these episodes.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    podcastEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                // When the service plays another playlist, prev and next only move this playlist's
                // own current index and redraw the rows, without affecting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    PlaybackOrder order = PlaybackOrder.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Decodes the action from the item's group and the list position from its item id. An item id
     * of -1 and unknown groups go to the superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_PLAY: {
                playTrack(position);
                podcastEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_PAUSE: {
                // Pause and stop act only on the row the service is playing from this playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPendingStart(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setPendingStart(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Rewinding the current row seeks the player to 0 and clears its stored progress; for
            // other rows only the stored progress is cleared, and only when a cache service is
            // bound.
            case CONTEXT_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean restart = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setPendingStart(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        restart = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        restart = true;
                    }
                    // Rows are redrawn only when a rewind took place, so progress indicators
                    // update.
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Ring-tone actions run only when enabled; without write-settings access the settings
            // screen comes first, and the storage permission step follows in onActivityResult.
            case CONTEXT_GROUP_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_SET_AS_RINGTONE, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SET_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_SET_AS_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_SET_AS_NOTIFICATION, position);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_SET_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(CONTEXT_GROUP_SET_AS_ALARM, position);
                    } else {
                        requestWriteSettingsFor(CONTEXT_GROUP_SET_AS_ALARM, position);
                    }
                }
                break;
            }
            // Shares describeItem's text as plain text; a missing playlist or item shows a toast
            // instead.
            case CONTEXT_GROUP_SHARE: {
                if (contextShareEnabled) {
                    Intent intent = null;
                    String text;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppActivities.getActivityName(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            case CONTEXT_GROUP_GET_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams and non-downloadable items are skipped; without a bound
                        // cache service the request goes to the service as a DOWNLOAD intent with
                        // autoplay off.
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // A fresh request code keeps this track's PendingIntent distinct from
                            // others built earlier. The intent is handed to the cache service as
                            // the play command for after the download.
                            int requestCode = RequestCodes.next();
                            PendingIntent intent = buildPendingPlayIntent(this, playlist, position, audioItem.title, requestCode);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", audioItem.uri);
                                    service.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT", intent);
                                    startService(service);
                                }
                                podcastEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Streaming uses the same playTrack path as Play.
            case CONTEXT_GROUP_STREAM: {
                playTrack(position);
                podcastEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through the bound service, or through a DELETE intent when
                        // unbound; a DELETED broadcast later shows the toast.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and status state, reads launch extras, then either
     * builds the playlist at once or asks the playlist manager for it. Service binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34609_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // activityIndex keeps its first lookup and is not searched again later.
        if (activityIndex == -1)
            activityIndex = AppActivities.getActivityId(this, getClass().getName());
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending becomes true when the info dialog was showing or a fetch was in
            // progress when the state was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status is put back into the title view at once.
            if (statusText != null)
                setStatusText(statusText);
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Ensure initial play only occurs if not resuming and not starting from a notification
        needsInitialPlay = savedInstanceState == null & !fromNotification;

        // When the manager is idle, an expandable playlist is requested from the saved file;
        // otherwise the playlist is built in place from resource arrays and shown at once.
        if (!Podcast34609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpansionNeeded(this, R.array.Podcast34609_track_types, R.array.Podcast34609_track_files);
            if (playlistExpandable) {
                // requires expansion
                needRefreshAction = true;
                // A maximum age of 0 is passed while the track info dialog is showing or pending.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Podcast34609/podcast_playlist_2";
                // fromResources returns a builder, which replaces the local one before the
                // remaining settings are applied.
                builder = builder.fromResources(this, R.array.Podcast34609_track_files, R.array.Podcast34609_track_titles, R.array
                        .Podcast34609_track_descriptions, R.array.Podcast34609_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34609_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, for example after recreation; no new request is sent.
            // Flags are set only on a fresh start, since restored state already holds them, and
            // the spinner shows while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpansionNeeded(this, R.array.Podcast34609_track_types, R.array.Podcast34609_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast34609_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad area is filled here and again in onDelayedAdLoad.
        LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adArea);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Before Android 6.0 write access to system settings comes with the install, so true is
     * returned; from 6.0 the user's grant is checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner if the menu item exists and clears the flag; otherwise the flag
     * stays set and onCreateOptionsMenu shows the spinner once the item exists.
     */
    private void startRefreshProgress() {
        refreshProgressShown = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressShown = false;
        }
    }

    /**
     * Clears the spinner and the deferred flag, so a later menu creation does not show it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressShown = false;
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill; the progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case SHOW_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo, so it is not
                        // shown again after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is running; removeDialog discards the
                        // dialog so the next showDialog builds a new one and starts a new fetch.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled, otherwise removed; Refresh stays only when
     * needRefreshAction is set, and a spinner requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adArea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adArea);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices; a choice that is not marked handled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        RepeatMode mode;
        switch (item.getItemId()) {

            case R.id.refresh: {
                // The scroll position is saved before the reload replaces the list, so refreshList
                // can restore it afterwards.
                saveListState();
                loadPlaylistFromResources();
                podcastEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                PlaybackOrder order = PlaybackOrder.SHUFFLE;
                success = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
                success = false;
                break;
            }
            // Repeat choices apply only with a playlist and pass a null message, so no toast
            // appears.
            case R.id.repeat_mode_all: {
                success = false;
                if (playlist != null) {
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                success = false;
                if (playlist != null) {
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                success = false;
                if (playlist != null) {
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    success = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                int currentIndex;
                // Opens the episode screen for the current track only when the service plays this
                // playlist and an index is set; any other case shows no_current_track.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    if (isPlaying && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast34609_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast34609_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        success = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                success = true;
                break;
            }
            case R.id.share: {
                String value;
                String text = "";
                // Prefers the service's current title and uri; a title equal to the no_track
                // string is left out, leaving only the uri.
                if (audioService != null && audioService.hasTrack()) {
                    value = audioService.getCurrentTitle();
                    if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, value);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppActivities.getActivityName(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                success = true;
                break;
            }
            default: {
                success = false;
                break;
            }
        }
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the saved fields into the views; for
     * the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View viewArtist;
        View viewArtistLine;
        TextView textViewArtist;
        View viewAlbum;
        View viewAlbumLine;
        TextView textViewAlbum;
        View viewYear;
        View viewYearLine;
        TextView textViewYear;
        View viewShoutcast;
        View viewShoutcastLine;
        TextView textViewShoutcast;
        View viewDescription;
        View viewDescriptionLine;
        TextView textViewDescription;
        switch (id) {
            case SHOW_TRACK_INFO: {
                // Artist, album, year, trackInfoShoutcast and description rows each have a
                // heading, divider and text; all three are shown only when the value is non-empty,
                // otherwise all are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        // A null or empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        textView.setText(title);
                    }
                    viewArtist = trackInfoView.findViewById(R.id.artist_heading);
                    viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    textViewArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewArtist != null)
                            viewArtist.setVisibility(View.VISIBLE);
                        if (viewArtistLine != null)
                            viewArtistLine.setVisibility(View.VISIBLE);
                        if (textViewArtist != null) {
                            textViewArtist.setText(trackInfoArtist);
                            textViewArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewArtist != null)
                            viewArtist.setVisibility(View.GONE);
                        if (viewArtistLine != null)
                            viewArtistLine.setVisibility(View.GONE);
                        if (textViewArtist != null)
                            textViewArtist.setVisibility(View.GONE);
                    }
                    viewAlbum = trackInfoView.findViewById(R.id.album_heading);
                    viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    textViewAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewAlbum != null)
                            viewAlbum.setVisibility(View.VISIBLE);
                        if (viewAlbumLine != null)
                            viewAlbumLine.setVisibility(View.VISIBLE);
                        if (textViewAlbum != null) {
                            textViewAlbum.setText(trackInfoAlbum);
                            textViewAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewAlbum != null)
                            viewAlbum.setVisibility(View.GONE);
                        if (viewAlbumLine != null)
                            viewAlbumLine.setVisibility(View.GONE);
                        if (textViewAlbum != null)
                            textViewAlbum.setVisibility(View.GONE);
                    }
                    viewYear = trackInfoView.findViewById(R.id.year_heading);
                    viewYearLine = trackInfoView.findViewById(R.id.year_line);
                    textViewYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewYear != null)
                            viewYear.setVisibility(View.VISIBLE);
                        if (viewYearLine != null)
                            viewYearLine.setVisibility(View.VISIBLE);
                        if (textViewYear != null) {
                            textViewYear.setText(trackInfoYear);
                            textViewYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewYear != null)
                            viewYear.setVisibility(View.GONE);
                        if (viewYearLine != null)
                            viewYearLine.setVisibility(View.GONE);
                        if (textViewYear != null)
                            textViewYear.setVisibility(View.GONE);
                    }
                    viewShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textViewShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewShoutcast != null)
                            viewShoutcast.setVisibility(View.VISIBLE);
                        if (viewShoutcastLine != null)
                            viewShoutcastLine.setVisibility(View.VISIBLE);
                        if (textViewShoutcast != null) {
                            textViewShoutcast.setText(trackInfoShoutcast);
                            textViewShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewShoutcast != null)
                            viewShoutcast.setVisibility(View.GONE);
                        if (viewShoutcastLine != null)
                            viewShoutcastLine.setVisibility(View.GONE);
                        if (textViewShoutcast != null)
                            textViewShoutcast.setVisibility(View.GONE);
                    }
                    viewDescription = trackInfoView.findViewById(R.id.description_heading);
                    viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textViewDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewDescription != null)
                            viewDescription.setVisibility(View.VISIBLE);
                        if (viewDescriptionLine != null)
                            viewDescriptionLine.setVisibility(View.VISIBLE);
                        if (textViewDescription != null) {
                            textViewDescription.setText(trackInfoDescription);
                            textViewDescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (viewDescription != null)
                            viewDescription.setVisibility(View.GONE);
                        if (viewDescriptionLine != null)
                            viewDescriptionLine.setVisibility(View.GONE);
                        if (textViewDescription != null)
                            textViewDescription.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingItem != null) {
                    // Live streams use LiveStreamInfoTask on the uri; a uri equal to lastBadHtml
                    // skips the network and shows the dialog with empty stream info.
                    if (pendingItem.source.isLive()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            // Work on a local copy of the pending item
                            final AudioItem item = pendingItem;
                            LiveStreamInfoCallback callback = new LiveStreamInfoCallback() {
                                @Override
                                public void onInfoAvailable(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            pendingItem = item;
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                    } else {
                        // Work on a local copy of the pending item
                        final AudioItem item = pendingItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onInfoAvailable(final TrackInfo info) {
                                // Clears the task state first, then posts the dialog work to the
                                // handler, since the callback may run off the activity's thread.
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // A null result removes the progress dialog and shows an error
                                    // toast instead of the info dialog.
                                    if (info != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = info.title;
                                                trackInfoAlbum = info.album;
                                                trackInfoArtist = info.artist;
                                                trackInfoYear = info.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(SHOW_TRACK_INFO);
                                            }
                                        });
                                    } else {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Podcast34609.this, R.string.error_getting_tag_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        pendingItem = item;
                        // Asset episodes are opened from the app's assets under the playlist
                        // folder; other episodes are read by uri with FileTrackInfoTask.
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            currentTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist.folder;
                                // A non-empty folder is put in front of the uri. Example: folder
                                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder))
                                    path = folder + "/" + path;
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Podcast34609.this, R.string.error_getting_tag_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast34609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlaying && currentIndex != -1)
                    isVisible = true;
            }
            item.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context group id given in requestStoragePermissionFor; on a grant
     * the sound is set for the stored item index. The pending request is cleared afterwards in
     * every case, denied or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_SET_AS_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Our permission got granted - proceed to set ringtone
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_GROUP_SET_AS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Our permission got granted - proceed to set notification
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_GROUP_SET_AS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Our permission got granted - proceed to set alarm
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Reloads an expandable playlist when the screen comes back: EXPANDED status expands again
     * from resources, SAVED loads the file with a one-day maximum age, and other statuses reload
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast34609_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields and flags under the keys onCreate reads back; the info dialog's
     * scroll offset is read from the live view first, so it is current.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service, then registers the four
     * local receivers. Each step is guarded so that repeated onStart calls before onStop do not
     * bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Binding alone does not deliver the START action as a start command; the service is only
        // created through BIND_AUTO_CREATE.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
                audioCacheService.preloadCache(CACHE_SERVICE_FILENAME);
            }
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app852507.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist when the manager is idle, cancels the refresh
     * task, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast34609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter stops using the cache service before that service is unbound.
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);
        // The cache save is requested before audioCacheService is set to null, so the service
        // reference is still passed.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        // A color of -1 leaves toolbarColor unchanged.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout in which onCreate and onStart find the list, seek bar and ad views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background and brings each episode's cache entry in line with its
     * file on disk and with the audio service's playback. It returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean hasChanged = false;
            // onStop and onDestroy clear the screen's fields while this may still run.
            AudioCacheService audioCacheService = Podcast34609.this.audioCacheService;
            AudioService audioService = Podcast34609.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // keepDownloads decides whether cached files count as available; allowDownloads
                // decides whether queued downloads are started.
                boolean keepDownloads = NetworkUtils.keepDownloads();
                boolean allowDownloads = NetworkUtils.allowDownloads();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so the current-item checks below apply only to this playlist.
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // An entry marked available loses that mark when downloads are
                                    // not kept or its file is missing.
                                    if (!(keepDownloads && isCachedFilePresent(cacheItem.path))) {
                                        // no longer available
                                        audioCacheService.setAvailable(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepDownloads && isCachedFilePresent(cacheItem.path)) {
                                        // available
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                                // The state is read from the item fetched before the updates
                                // above.
                                CacheState state = cacheItem.state;
                                // Queued entries are started again when downloads are allowed,
                                // except live or non-downloadable items.
                                if (allowDownloads && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        audioCacheService.download(item.uri, false);
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        // No longer playing this item
                                        audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        hasChanged = true;
                                    }
                                }
                            }
                            // The current item's state is set from the service even when the cache
                            // has no entry loaded for it: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (isPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    hasChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only file availability is reconciled; playback
                    // marks are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (!(keepDownloads && isCachedFilePresent(cacheItem.path))) {
                                        // no longer available
                                        audioCacheService.setAvailable(uri, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (keepDownloads && isCachedFilePresent(cacheItem.path)) {
                                        // available
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // A cancelled task never redraws, so a task still running after onStop does not touch
            // the list.
            if (!isCancelled() && hasChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711371.app852507.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one and
     * is pushed to the service, a failed load triggers a fresh expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist is loaded and ready for use
                isPlaying = false;
                // isPlaying is computed before playlist is replaced, so it compares the
                // service's list with the previous playlist. It is true when the service has no
                // list or the same one.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist))
                        isPlaying = true;
                }
                // The loaded list's repeat mode and playback order are overridden with the saved
                // mode and getShuffleMode().
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newList = Podcast34609_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // The new list replaces the old one before syncServicePlaylist and
                    // refreshList, which both read the playlist field.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Only a loaded list is written back here; an expanded list was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load the expected playlist from file - so expand it again
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist is expanded, loaded, and ready for use
                isPlaying = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSamePlaylist(playlist))
                        isPlaying = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                PlaybackOrder playbackOrder = getShuffleMode();
                Playlist newList = Podcast34609_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by loadPlaylistFromResources stops once expansion finishes.
                stopRefreshProgress();
            } else if ("com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred
                String statusText = intent.getStringExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.STATUS");
                // valueOf throws IllegalArgumentException when the status text is not a
                // PlaylistStatus name; a missing status is ignored.
                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts to the list: status changes redraw rows, a reload of this
     * screen's cache files triggers a refresh, deletions of this playlist's files show a toast,
     * and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOf(uri);
                    // The toast appears only when the deleted uri belongs to this playlist.
                    if (index != -1) {
                        Toast.makeText(Podcast34609.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache data has been reloaded - need to update state of cache items
                String filename = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
                // Other screens' cache files also trigger LOADED; only this screen's two files
                // start a refresh here.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_SERVICE_FILENAME))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast34609.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts on this screen, but only while the service plays this
     * playlist; broadcasts about other playlists are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.SEEK_POSITION", 0);
                    // The bar's maximum is taken from the service's duration on each update, so
                    // the progress matches the current track's length.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(FormatUtils.formatMillis(seekPos));
                }
            } else if ("com.mivorio.dev711371.app852507.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                // A null error message leaves the status line unchanged.
                if (statusText != null)
                    setStatusText(statusText);
            }
        }
    }
}
