/*
 * Lists one podcast's episodes in a RecyclerView and drives their playback, downloads, ringtone
 * setting and track details through two bound services, AudioService and AudioCacheService.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes each
 * of those steps. The episode Playlist is built from resource arrays or obtained from
 * Podcast34608_PlaylistManager, which loads, expands and saves it as a JSON file and replies by
 * broadcast. Context menu entries carry the action in their group id and the track index in their
 * item id. A CacheSyncTask matches cache entries to files on disk and to the playing track, and
 * track-info dialogs fetch metadata on background tasks and post results back through a Handler.
 */
package com.mivorio.dev711371.app852507;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Each row tap arrives through onEpisodeClick and each long press through onEpisodeMenu, both with
 * the row's track index. Transport buttons and shuffle or repeat indicators arrive through
 * onClick.
 */
public class Podcast34608 extends MivorioActivity implements View.OnClickListener, EpisodeAdapter.OnEpisodeClickListener, EpisodeAdapter.OnEpisodeMenuListener {
    /**
     * Ids for the managed dialogs. Showing DLG_GETTING_TRACK_INFO makes onPrepareDialog start the
     * metadata fetch. When the fetch finishes, that dialog is removed and DLG_TRACK_INFO is shown
     * with the result.
     */
    private static final int DLG_TRACK_INFO = 2;
    /**
     * The progress dialog that stays up while track metadata is fetched; cancelling it cancels
     * trackInfoTask.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Written into every play intent and onto audioService.playerType whenever this screen hands
     * the service its playlist.
     */
    private static final int PLAYER_TYPE = 2;

    // Permission request codes, also used as the pending permission type
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * onRequestPermissionsResult maps 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. requestStoragePermissionThenSet uses the same mapping when
     * the permission is already held.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Every context menu entry uses one of these as its group id and the track index as its item
     * id. That lets onContextItemSelected recover both from the MenuItem alone.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static, so every instance of this screen shares it. onEpisodeMenu offers the two download
     * entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * isParentReachable asks this helper whether the "material" parent can be reached.
     */
    private static MivorioActivity.MaterialParentChecker activityHelper = new MivorioActivity.MaterialParentChecker();

    /**
     * Restored from saved state or computed from the track-type and file arrays. When true,
     * onRestart reloads or re-expands the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set when the activity retains its non-configuration instance, and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The refresh item captured in onCreateOptionsMenu while needRefresh is true, otherwise null.
     * showRefreshAction and hideRefreshAction put a progress view on it and take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that came before the options menu existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu; saved and restored with the
     * instance state.
     */
    private boolean needRefresh;
    /**
     * The list shown in the RecyclerView. Loader broadcasts replace it, and so does the service
     * connection when the service already holds the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Only the most recently started sync is held here, and onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Protected, so subclasses can reach the list. The receivers and onStop read its adapter
     * without a null check, so onCreate must have set it first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The caller supplies the request code. PendingIntent equality ignores extras, so intents for
     * different tracks need distinct codes to avoid sharing one pending intent. Returns null only
     * when createPlayIntent gives null.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
        PendingIntent result = null;

        Intent playIntent = createPlayIntent(context, playlist, trackIndex, notificationTitle);
        if (playIntent != null) {
            result = PendingIntent.getService(context, requestCode, playIntent, 0);
        }

        return result;
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, the player type, the
     * playlist manager prefix and, when present, the playlist id and a notification title. It also
     * nests a pending intent that asks the playlist manager for the saved playlist file, so
     * whoever receives it can request that load too.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle) {
        Intent result;

        result = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
        result.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", PLAYER_TYPE);
        // A null playlist only omits the id extra; the other extras are still set.
        if (playlist != null) {
            result.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_MANAGER_PREFIX", Podcast34608_PlaylistManager.getPrefix());
        // An empty or null title adds no TITLE extra.
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            result.putExtra("com.mivorio.dev711371.app852507.extra.TITLE", notificationTitle);
        }

        // The inner pending intent gets a fresh code from RequestCodes.next(). This keeps the
        // system from handing back an earlier pending intent built from the same service intent.
        Intent sourceIntent = Podcast34608_PlaylistManager.getFileIntent(context, "Podcast34608_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), sourceIntent, 0);
        result.putExtra("com.mivorio.dev711371.app852507.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return result;
    }

    /**
     * Builds the "listening to" share text from an item's tags. Example: title "Ep 1", artist
     * "Ann", no album and a parsable pubDate give "Ep 1 (Ann, <formatted date>) <uri>". With no
     * title the text is just the uri. A null item formats the resource with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.pubDate;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or date
                // exists. The nested branches put ", " only between parts that are present: artist
                // plus date gives "(Ann, <date>)", and album alone gives "(Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            // A pubDate that DateParser cannot read adds nothing; the other parts
                            // still appear.
                            Date yearDate = DateParser.parse(year);
                            if (yearDate != null) result += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                Date yearDate = DateParser.parse(year);
                                if (yearDate != null) result += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date yearDate = DateParser.parse(year);
                                if (yearDate != null) result += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    result += ")";
                }
                // The title is non-empty here, so a single space always separates the text from
                // the uri.
                if (result.length() > 0) {
                    result += " ";
                }
                result += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // Every path ends here, including a null item, so callers always get the formatted
        // resource string.
        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * The first step that needs WRITE_EXTERNAL_STORAGE before setAsSound runs. If the permission
     * is held, the sound is set at once. Otherwise the system request, preceded by a rationale
     * dialog when the platform asks for one, completes later in onRequestPermissionsResult. The
     * pending fields carry the type and track across that gap.
     */
    private void requestStoragePermissionThenSet(final int permissionType, final int trackIndex) {
        // Stored before any dialog or system request, because both the rationale callback and
        // onRequestPermissionsResult read these fields instead of the parameters.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Check for permission to write
        if (ContextCompat.checkSelfPermission(Podcast34608.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform says an explanation is due. The rationale dialog then decides whether
            // the request is made at all.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast34608.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field value as the request code. It still equals
                                // permissionType unless a cancel path reset it.
                                ActivityCompat.requestPermissions(Podcast34608.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                            default:
                                break;
                        }
                        // Any button other than OK clears the pending request, so a later
                        // permission result cannot act on a stale track.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // Dismissing with back or a tap outside also clears the pending request.
                showPermissionRationale(prompt, callback, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast34608.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        } else {
            // The permission is already granted, so the type is mapped to its RingtoneManager
            // constant and used now. Unknown types do nothing, and the pending state is cleared
            // either way.
            switch(permissionType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON playlist. A saved copy is accepted
     * only up to maxAgeMillis old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second one falls back to refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.action.LOAD", null, this, Podcast34608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", "Podcast34608_playlist.json");
        // onCreate passes 0 when track info was being shown and one day otherwise; onRestart
        // always passes one day.
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the live-stream info dialog for an item. It may be called from the fetch callback, so
     * the dialog work is posted to the Handler made on the main thread. The task fields are
     * cleared first so the progress dialog's cancel listener no longer finds a task to cancel.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String title;
                    String status;

                    // StreamInfo.empty() is compared by identity and means no stream data. That
                    // case shows only the title with an empty status, which hides the status
                    // section in onPrepareDialog.
                    if (info != null && info != StreamInfo.empty()) {
                        // Status
                        String newLine = System.getProperty("line.separator");
                        // A non-empty stream description follows the title after one blank line.
                        if (info.description().length() > 0) {
                            title = item.title + newLine + newLine + info.description();
                        } else {
                            title = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        status = "";
                    }
                    // onPrepareDialog reads these fields to fill the dialog, and
                    // onSaveInstanceState keeps them across recreation. Album, artist and year are
                    // emptied so their sections hide for streams.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = status;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog's guard lets the sections be
                    // filled.
                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode in three places: the bound service, the local playlist and the shared
     * preference that playlistRepeatMode reads back. It then toasts msg when one is given. The
     * options menu passes null and stays silent; the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // The field is copied to a local before the null check and the write.
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.repeatMode = repeatMode;
        }

        // The preference file is shared by name, so any screen that opens the same file sees this
        // mode.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app852507.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a playlistRepeatMode call made right after
                // returns the new mode.
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            // A single Toast is kept and reused. Repeated taps change its text instead of queueing
            // a new toast for each tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to cancelledCallback instead.
     */
    private void showPermissionRationale(final String prompt, final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener cancelledCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelledCallback)
                .create()
                .show();
    }

    /**
     * False when the file name is null or empty.
     */
    private boolean cachedFileExists(String fileName) {
        return fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * True when uri is non-null and differs from lastBadHtml, the last live stream whose info
     * fetch failed. onPrepareDialog uses it to skip querying that stream again.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;

        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Before the storage step, a sound can be set only once the app may change system settings.
     * This explains the need, then opens the system write-settings screen. onActivityResult
     * continues from there, and the pending fields carry the request across that activity switch.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        // Unlike the storage request, this prompt is always shown, because the settings screen can
        // only be opened, not granted by a dialog.
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev711371.app852507"));
                        // The request code lets onActivityResult tell this return apart from other
                        // results.
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        break;
                }
                // Declining clears the pending request, just as in the storage flow.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(prompt, callback, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the track it is playing selected.
     * If the service holds a different playlist, nothing is handed over. Example: the service
     * plays track X at index 3, and the reloaded list has a new episode first, so X is at 4; the
     * search below finds 4 and sets it as current.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a playlist exists.
        if (audioService != null && newPlaylist != null) {
            Playlist existing = audioService.getPlaylist();
            // A service with no playlist skips the matching and simply receives the new list
            // below.
            if (existing != null) {
                Playlist.ensureInitialized();

                // Has the playlist changed?
                if (!existing.matches(playlist)) {
                    // The check above compares against the playlist field, which both receiver
                    // branches set to newPlaylist before calling. A list that is not the same
                    // playlist stops here, so the service keeps playing its own.
                    if (!existing.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Is the current track still at the same position?
                    int position = existing.getCurrentIndex();
                    // -1 means the service list has no current track. Otherwise the item at that
                    // index must still be the one the service is playing.
                    if (position == -1 || !AudioItem.isSameTrack(existing.getItem(position), audioService.getCurrentItem())) {
                        // No. Look for the current track elsewhere in the playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        // The search tries the item itself first, then its uri alone.
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // A failed search returns -1, which fails isValidIndex and leaves the new
                    // list's own current index alone.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Copied even when the lists match, so a paused or stopped state carries over to
                // the new object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also runs when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Starts one track. It sets the local current index, finds the item through the adapter, hands
     * the playlist to the service and sends a play intent. If the cache recorded a listening
     * position for the item, the intent asks the service to seek there. With no adapter item or no
     * bound service, only the current index changes.
     */
    private void playTrack(int trackIndex) {
        // The index is set even when playback cannot start, so the row highlight still moves.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Start playing the requested track index
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The adapter lookup means playTrack needs updatePlaylistView to have installed an
        // adapter.
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            AudioService a = audioService;

            if (a != null) {
                a.setPlaylist(playlist);
                a.playerType = PLAYER_TYPE;
                // The pending-start flag is raised before the intent is sent.
                a.setPendingStart(true);

                Intent intent = new Intent(a.getPlayAction(), null, this, a.getClass());
                intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
                // The cache service is copied to a local before use, like the other service
                // fields.
                AudioCacheService acs = audioCacheService;
                if (acs != null) {
                    // A negative value means no saved position. Zero is a valid position and is
                    // passed on as a seek to the start.
                    int position = acs.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
                    }
                }
                startService(intent);

                // Cleared so the next setTrackTitle looks up the title view again.
                trackTitleView = null;
                // Binding with the same intent. The requested flag stops onStart from binding a
                // second time before the connection arrives.
                if (!audioServiceBound) {
                    audioServiceBindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid selected
     * item exist, that the item is not a live stream and, for ringtones only, that the device has
     * phone service. Only then does it ask SetRingtoneService to do the work. Each failed check
     * shows a long toast, and replies come to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // Only MEDIA_MOUNTED passes; read-only or absent storage shows the no-external-storage
        // message.
        if (isExternalStorageMounted()) {
            AudioItem selected = null;

            Playlist playlist = this.playlist;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }

                if (selected != null) {
                    // Live streams have no fixed file, so they are refused with a message that
                    // names the sound type.
                    if (selected.source.isLive()) {
                        String errMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    } else {
                        // hasPhoneService treats a null TelephonyManager as having service, so
                        // only PHONE_TYPE_NONE blocks. Notification and alarm sounds are never
                        // blocked by this check.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // The service gets the item, the playlist folder and the type, which
                            // is enough for it to find the audio.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException. Every caller in this screen passes one of the three handled types.
     */
    private String getSoundTypeName(int soundType) {
        int strRes;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                // Ringtone
                strRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                // Notification sound
                strRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                // Alarm sound
                strRes = R.string.alarm_sound;
                break;
            // The message includes the bad value, for example "Invalid type: 9".
            default:
                String errMsg = "Invalid type: " + String.valueOf(soundType);
                throw new IllegalArgumentException(errMsg);
        }

        return getString(strRes);
    }

    /**
     * Follows player broadcasts for this screen. Every broadcast is ignored unless the service
     * holds this screen's playlist, so playback started from another list does not move this seek
     * bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The gate runs before the action is even compared, so errors for other playlists are
            // dropped as well.
            if (!isPlaybackActive()) {
                return;
            }

            // Now-playing-text and track changes are matched but need no work here.
            if ("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED".equals(action)) {
                onStateChanged(intent);
            } else if ("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED".equals(action)) {
                onPositionChanged(intent);
            } else if ("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing
            } else if ("com.mivorio.dev711371.app852507.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

        /**
         * Updates the seek bar and elapsed time from a position broadcast. seekBar exists only
         * between onStart and onStop, so broadcasts outside that window are dropped.
         */
        private void onPositionChanged(Intent intent) {
            if (seekBar == null) {
                return;
            }

            // A broadcast without the extra is treated as position 0.
            int position = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.SEEK_POSITION", 0);

            // The maximum is reset to the duration on every update, so the bar stays in the same
            // millisecond units as the position.
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(position);

            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(FormatUtils.formatMillis(position));
            }
        }

        /**
         * The state and player type are read, but only the list is redrawn, so each row's icon
         * reflects the new state.
         */
        private void onStateChanged(Intent intent) {
            String state = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATE");
            int playerType = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 0);

            // Refresh the playlist so the icons show the change in state
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Follows cache service broadcasts. Status changes redraw the rows. A deletion toasts only for
     * a uri in this playlist. A load of either of this screen's two cache files starts a cache
     * sync. Errors toast their message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any cache status change can alter a row's download icon.
            if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the cache status icons
                RecyclerView.Adapter episodeAdapter = recyclerView.getAdapter();
                if (episodeAdapter != null) {
                    episodeAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Downloaded and already-cached files share this branch, which only looks the uri
                // up in the playlist.
                String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    Playlist playlist = Podcast34608.this.playlist;

                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED".equals(action)) {
                // Other playlists' deletions are silent, because indexOf returns -1 for them.
                String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    Playlist playlist = Podcast34608.this.playlist;

                    if (playlist != null) {
                        int index = playlist.indexOf(uri);

                        if (index != -1) {
                            Toast.makeText(Podcast34608.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");

                if (fileName != null) {
                    // These are the two names this screen passes to selectFile and preloadCache. A
                    // load of any other file is ignored.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast34608_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter episodeAdapter = recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast34608.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions; both are matched and need no
     * further work here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev711371.app852507.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Starts a fresh CacheSyncTask each call and keeps only the newest. On current platforms
     * AsyncTask.execute runs tasks one after another on a serial executor, so overlapping requests
     * queue instead of running together.
     */
    private void startCacheSync() {
        // Earlier tasks are not cancelled here; onStop cancels only the one held in this field.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Handles playlist manager replies. Both loaded and expanded lists are adopted with the saved
     * repeat mode and playback order, synced with the service and redrawn. A list that could not
     * be loaded triggers a full expand. An expand error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The loaded branch also saves the adopted list at once; the expanded branch does not.
            if ("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying;
                // Decided against the old playlist before it is replaced. It is true when the
                // service exists and either holds no playlist or holds the same one. Example: an
                // unbound service gives false, so the service is left untouched.
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = false;
                } else {
                    isPlaying = true;
                }

                // A new list comes from disk or from expansion, so the user's saved repeat mode
                // and the current order are applied to it.
                Playlist.RepeatMode repeat = playlistRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast34608_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;

                    // Keeps the service's current track pointing at the right item in the
                    // replacement list.
                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    // Writes the freshly loaded list, with the repeat mode and order just set,
                    // back through the manager.
                    savePlaylist();
                    // When the service was playing this list, it is handed the new object so both
                    // share one instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved file, the list is rebuilt by expanding from resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist()
                                .isSamePlaylist(playlist))) {
                    isPlaying = false;
                } else {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeat = playlistRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast34608_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playbackOrder = playbackOrder;

                    // Allow paused state to persist after an update
                    syncPlaylistWithService(playlist);

                    updatePlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The expand this spinner stood for has finished, so it is hidden.
                hideRefreshAction();
            } else if ("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name.
                String statusString = intent.getStringExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expand error hides the spinner; other error statuses leave it as it
                    // is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns "podcast_event", the lower-cased type name followed by "_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the playlist from resources. A template playlist is parked in the
     * manager's pending slot first, then the EXPAND intent carries the four resource arrays and
     * the file name and asks for a save afterwards. The spinner shows until PLAYLIST_EXPANDED or
     * an ERROR with ERROR_EXPANDING arrives.
     */
    private void refreshPlaylist() {
        // Ask the playlist manager to expand the playlist
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast34608_PlaylistManager.class);
        // Built with the same settings as the resource-built list in onCreate, except that it is
        // not filled from the arrays here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Podcast34608/podcast_playlist_0";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playbackOrder = getPlaybackOrder();
        // The receiver replaces OFF with the saved repeat mode when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34608_Episode";
        // Set before startService, so the pending template is in place before the intent is sent.
        Podcast34608_PlaylistManager.setPendingPlaylist(builder.build());
        // The titles, descriptions and track types arrays are passed alongside the file array.
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34608_track_files);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34608_track_titles);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34608_track_descriptions);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34608_track_types);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", "Podcast34608_playlist.json");
        // This request is why the expanded branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, this only records progressPending for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Puts the current playlist into the list and handles any autoplay waiting from launch. The
     * first call creates the adapter with this activity as both listeners; later calls only swap
     * the playlist and cache. Autoplay needs a bound service. Before binding, the audio service
     * connection performs it instead.
     */
    private void updatePlaylistView() {
        // Configure the playlist
        if (recyclerView == null) {
            return;
        }

        // Use an adapter to manage access to the data
        if (recyclerView.getAdapter() == null) {
            // audioCacheService may still be null here; the cache connection hands the adapter the
            // service when it binds.
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast34608));
        } else {
            // Reuses the existing adapter so the list's state is not lost when the playlist is
            // replaced.
            EpisodeAdapter ad = (EpisodeAdapter) recyclerView.getAdapter();

            if (ad != null) {
                ad.setPlaylist(playlist);
                AudioCacheService acs = audioCacheService;
                if (acs != null) {
                    ad.setCache(acs);
                }
            }
        }

        // Restore the list position
        restoreScrollPosition();

        // autoPlayTrack from the launch intent wins over autoPlayFirst. Either flag is cleared
        // once checked, so autoplay is tried at most once per launch.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Trace: a service that isActive plays; one paused on this same list does not,
                // keeping the user's pause; one paused on another list plays.
                if (audioService.isActive() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The order used by the builders and the toggle. The result starts as SEQUENTIAL. Only a null
     * start would fall back to the playlist's order, then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder result = Playlist.PlaybackOrder.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the index saveListPosition stored, using the activity's own private preferences.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // With no saved index the list starts at the top.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track, so
     * restoreScrollPosition and later launches can use them.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION happens, for example, with an empty list or a row taller than the
            // screen; it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Uses the same activity-private preferences that restoreScrollPosition reads.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    Playlist localPlaylist = playlist;
                    if (localPlaylist != null) {
                        // Stored by enum name; a playlist without a current track stores -1 as the
                        // current track.
                        edit.putString("playerState", localPlaylist.playbackState.name());
                        edit.putInt("currentTrack", localPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when both services are in place and the service holds this same playlist. The
     * player receiver and the previous and next buttons depend on it.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // From M on, the user must grant it on the system settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Ringtones are refused only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing service counts as having phone service.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Static, so it depends only on the platform's storage state, not on this activity.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the episode detail screen for a tapped row.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative indices, such as -1 for a row no longer bound, are ignored.
        if (trackIndex < 0) return;

        Intent intent = new Intent(this, Podcast34608_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The detail screen receives this playlist through the manager's pending slot, which is
        // set before navigation starts.
        Podcast34608_PlaylistManager.setPendingPlaylist(playlist);

        // Navigation runs through AdLoader, which is given the intent wrapped in a
        // NavigationCommand.
        AdLoader.navigate(this, new NavigationCommand(this, intent));
    }

    /**
     * Returns from the write-settings screen. If the app may now write settings and a request is
     * still pending, it continues to the storage step; otherwise the request is dropped. The
     * permission is checked directly instead of relying on resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_MANAGE_WRITE_SETTINGS:
                // Both pending fields must still be set; a cleared request does nothing.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        // Every request code, handled or not, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls. Play hands this playlist to the service and plays its current index.
     * Pause and stop only send actions. Previous and next go through the service when it holds
     * this playlist; otherwise they only move the local cursor and redraw, without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play, pause and stop all need a bound service and do nothing without one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A missing playlist plays index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // The service's previous action applies only to its own list. For any other state
                // the cursor moves locally so the highlight follows.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the cursor without a playlist is impossible, so a toast explains why.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast34608.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous. Locally, the cursor advances as a manual move.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Podcast34608.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle and repeat indicators are handled here too.
                toggleShuffle();
            } else if (id == R.id.indicator_repeat) {
                toggleRepeatMode();
            }
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step. It starts
     * from the saved preference rather than the playlist's field.
     */
    private void toggleRepeatMode() {
        Playlist.RepeatMode mode = playlistRepeatMode();
        // A stored mode outside these three changes nothing.
        if (mode == Playlist.RepeatMode.OFF) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
    }

    private void toggleShuffle() {
        Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
        if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
            playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
            getString(R.string.audio_shuffle_is_on);
        } else {
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
    }

    /**
     * Shows a status or error line in the track title view.
     */
    private void setTrackTitle(String msg) {
        // Kept in statusText so onSaveInstanceState can store it and onCreate can show it again.
        statusText = msg;

        // The view is looked up lazily. playTrack and onStop clear it so it is found again later.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Acts on a context menu choice. Unknown groups and the -1 item id go to the superclass; every
     * handled group returns true, even when its checks stop it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;

        // The item id carries the track index that onEpisodeMenu set for the row.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            // Each group id stands for one action from onEpisodeMenu.
            final int groupId = menuItem.getGroupId();

            Intent intent;

            switch (groupId) {
                // Only records the item and shows the progress dialog. onPrepareDialog starts the
                // actual fetch and reads trackInfoItem to do it.
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_RINGTONE:
                    // Each sound type first needs the write-settings permission, then storage.
                    // Either step may detour through a dialog or another activity before
                    // setAsSound runs.
                    if (ringtonePending) {
                        if (canWriteSettings()) {
                            // If settings may already be written, the flow goes straight to the
                            // storage step.
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationPending) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmPending) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Sends plain-text share text for the chosen row, with an error toast when the
                // playlist or item is missing.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                // Falls back to naming the app when the built text is empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppActivities.getAppTitle(this, themeColor));
                                }

                                // Shared as plain text through the system send chooser.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                intent = null;
                                Toast.makeText(Podcast34608.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(Podcast34608.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play. A pending intent that plays this track is passed to the cache
                // service as the autoplay intent for when the download completes. Live and
                // non-downloadable items are skipped.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // Each press gets a fresh request code, so pending intents for
                            // different tracks stay separate.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(Podcast34608.this, playlist, trackIndex, item.title, requestCode);
                            if (pendingIntent != null) {
                                // A bound service takes the request directly. Otherwise an intent
                                // starts the service with the same uri and autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    // Built on the application context, like the other cache
                                    // intents here.
                                    Intent downloadIntent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast34608.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same routing as above, with autoplay false and no pending intent.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            // The false argument matches the AUTOPLAY false extra used when the
                            // service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Streaming and playing both go through playTrack; the player decides how to read
                // the track.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    // Start streaming
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause acts only when this row is the current track of the playlist the service
                // holds. Otherwise the press is swallowed.
                case MENU_GROUP_PAUSE:
                    // Pause
                    boolean isPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        // isCurrentIndex ties the action to the row, so pausing a row that is not
                        // playing has no effect.
                        isPlaying = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(trackIndex);
                    }
                    if (isPlaying) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPendingStart(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                // Stop uses the same row check as pause before sending the stop action.
                case MENU_GROUP_STOP:
                    // Stop
                    isPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        isPlaying = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(trackIndex);
                    }
                    if (isPlaying) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPendingStart(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                // Rewind. For the playing row, the service seeks to 0 and the cache's saved
                // position is reset. For any other row, only the saved position is reset, which
                // needs the cache service. The list redraws when anything changed.
                case MENU_GROUP_REWIND:
                    // Rewind
                    boolean changed = false;
                    isPlaying = false;
                    if (audioService != null && playlist != null) {
                        Playlist p = audioService.getPlaylist();
                        isPlaying = playlist.isSamePlaylist(p) && playlist.isCurrentIndex(trackIndex);
                        // The saved position is reset as well as the player's position, so later
                        // resumes start from 0 too.
                        if (isPlaying) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPendingStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                        }
                        // The redraw shows the cleared progress on the row.
                        if (changed) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached copy, through the bound service or by starting it with a
                // DELETE intent. The cache's DELETED broadcast then shows the toast.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // The direct call and the DELETE intent do the same job; which one
                            // runs depends only on whether the service is bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Returns at once, so result is never set to true for groups not handled here.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Reached after any handled group, whether or not its action ran.
            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Sets up the list, restores track-info and refresh state, reads the autoplay extras and then
     * picks a playlist source. An expandable list that the manager has not loaded is requested
     * from the saved file. A non-expandable one is built from resources at once. One that is
     * already loaded is used as is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration in onStart and onStop uses this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // A local flag that shadows the field. It is true when the dialog was showing or a fetch
        // was in flight, and it chooses the max age passed to loadPlaylist below.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Podcast34608_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color yet; the share fallback uses this color to build the app title.
        if (themeColor == -1) {
            themeColor = AppActivities.getThemeColor(this);
        }

        // Everything below restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // This key must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in flight at save time also counts as showing track info.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved error or status line is shown again at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These two restore the refresh spinner state for onCreateOptionsMenu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here so onRestart and onStop keep treating the list as expandable.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent can ask for a given track and say whether it came from a notification.
        Intent startIntent = getIntent();
        boolean launchedFromNotification = false;

        if (startIntent != null) {
            // -1 means no track requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch not started from a notification plays the first episode. Recreation
        // and notification taps leave playback alone.
        autoPlayFirst = (savedInstanceState == null && !launchedFromNotification);

        // The manager has no loaded playlist yet, so this activity must choose how to obtain one.
        if (!Podcast34608_PlaylistManager.isLoaded(this)) {
            // Expansion is needed according to the track-type and file arrays.
            playlistExpandable = Playlist.isExpansionNeeded(this, R.array.Podcast34608_track_types, R.array.Podcast34608_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // When track info was being shown, a max age of 0 is passed instead of one day.
                loadPlaylist(showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // No expansion needed, so the list is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Podcast34608/podcast_playlist_0";
                builder = builder.fromResources(this,
                        R.array.Podcast34608_track_files,
                        R.array.Podcast34608_track_titles,
                        R.array.Podcast34608_track_descriptions,
                        R.array.Podcast34608_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34608_Episode";
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // On the initial activity creation, check whether the playlist needs refreshing
            if (savedInstanceState == null) {
                // Only a fresh creation rechecks whether a refresh is needed; recreation keeps the
                // restored flags.
                playlistExpandable = Playlist.isExpansionNeeded(this, R.array.Podcast34608_track_types, R.array.Podcast34608_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand already running at recreation shows its spinner again.
            if (Podcast34608_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row. Rows that are downloadable, remote and not cached
     * get download, cancel and stream entries; all other rows get play and delete entries. Pause,
     * stop and rewind appear in both. Without a bound cache service, only the share entry can
     * appear.
     */
    @Override
    public final void onEpisodeMenu(ContextMenu contextMenu, int trackIndex) {
        // Long clicking on a track will allow you to either stream or download the file
        // along with a list of other options
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The header falls back to a generic title when the item is null.
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isPlaying ends up true only when the service holds this playlist and this row is its
            // current track.
            boolean isPlaying = false;
            // Every action entry below needs the cache service, so an unbound cache leaves just
            // the share entry.
            AudioCacheService acs = audioCacheService;
            if (acs != null) {
                // Branch for remote, downloadable tracks that have no cached file yet.
                if (item != null && item.isDownloadable() && !item.isLocal() && !acs.hasCachedFile(item.uri)) {
                    // The static switch can hide both download entries for every row.
                    if (downloadEnabled) {
                        acs = audioCacheService;
                        boolean showDownload = true;
                        if ( acs != null) {

                            String uri = item.uri;
                            acs = audioCacheService;
                            if ( acs != null) {
                                CacheItem.CacheState status = acs.getStatus(uri);
                                // Download is hidden while the track is queued, downloading,
                                // downloaded or playing, because another request would repeat that
                                // work.
                                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) {
                                    showDownload = false;
                                }
                            }
                        }
                        // Download-and-play is also hidden while the track streams; plain download
                        // still shows.
                        if (showDownload) {
                            acs = audioCacheService;
                            if (acs != null) {
                                // A streaming track already plays, so starting it again after the
                                // download is not offered.
                                if (acs.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    contextMenu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                                }
                            }
                            contextMenu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    // Cancel appears only during an active download.
                    boolean isDownloading = acs != null && acs.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;

                    if (isDownloading) {
                        contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    // Stream is hidden while the track is streaming, downloading, downloaded or
                    // playing.
                    boolean showStream = true;
                    if (acs != null) {
                        CacheItem.CacheState s = acs.getStatus(uri);
                        if (s == CacheItem.CacheState.STREAMING || s == CacheItem.CacheState.DOWNLOADING || s == CacheItem.CacheState.DOWNLOADED || s == CacheItem.CacheState.PLAYING) {
                            showStream = false;
                        }
                    }
                    if (showStream) {
                        contextMenu.add(MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Recomputed for the pause, stop and rewind entries.
                    isPlaying = false;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (sameList && playlist.isCurrentIndex(trackIndex)) {
                            isPlaying = true;
                        }
                    }

                    // Pause appears only while the service is actually playing this row.
                    if (isPlaying && audioService.isPlaying()) {
                        contextMenu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while this row is playing or paused. Rewind then depends on the
                    // player's live position, and for any other row on the saved cache progress.
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                contextMenu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // A row that is not playing offers rewind only when the cache has a saved
                        // position above 0.
                        int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // Branch for local, non-downloadable or already cached tracks.
                    int resId;

                    isPlaying = false;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (sameList && playlist.isCurrentIndex(trackIndex)) {
                            isPlaying = true;
                        }
                    }

                    // The playlist's own playback state is read here, not the service's live
                    // state.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is current and the state is Playing.
                    // Example: current and Paused still gets Play.
                    if (!isPlaying || (playerState != AudioService.PlaybackState.Playing)) {
                        resId = R.string.audio_context_menu_play;
                        contextMenu.add(MENU_GROUP_PLAY, trackIndex, 0, resId);
                    }
                    if (isPlaying) {
                        // Pause while playing or preparing; stop unless already stopped.
                        if (playerState == AudioService.PlaybackState.Playing || (playerState == AudioService.PlaybackState.Preparing)) {
                            contextMenu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // A Stopped row offers no stop entry, even when it is the current one.
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null) {
                            if (audioService.getCurrentPosition() > 0) {
                                contextMenu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        int position = audioCacheService.getProgress(item.uri);
                        if (position > 0) {
                            contextMenu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete needs an actual cached file for the uri.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        contextMenu.add(MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row, whether or not the cache service is bound.
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the two managed dialogs. Each stays cached until removeDialog, and onPrepareDialog
     * fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DLG_TRACK_INFO:
                // Inflated with no parent, because the dialog builder supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so the dialog is not brought back
                // after recreation.
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog, since the fetch reports no amount.
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds
                // and prepares a fresh one. With no task running, cancelling only closes it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is shown as an action or removed, depending on showShare.
     * Refresh is kept and captured only while needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Get the menu item for sharing
        if (showShare) {
            // The share item is forced into the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Show the item as an action
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured again whenever the menu is rebuilt, so the spinner calls
        // always act on the live item.
        if (needRefresh) {
            // A spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant takes the inflater and a flag besides the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * When the superclass reports a delayed ad load, the banner is loaded into the same container
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track-info fetch and drops the references its callbacks use before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        // Cancel any active track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions. Anything not handled here goes to the superclass. The shuffle items
     * and any repeat item chosen without a playlist count as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                break;
            // Opens the detail screen for the track the service is playing, but only when the
            // service holds this playlist and it has a current index.
            case R.id.goto_current_track:
                // Without a playlist or a bound service there is no current track to open.
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // Another playlist playing, or no current index, shows the no-current-track
                    // toast.
                    if (!isPlaying || (currentTrackIndex == -1)) {
                        Toast.makeText(Podcast34608.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, Podcast34608_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        // As with row taps, the detail screen gets the playlist through the
                        // manager's pending slot.
                        Podcast34608_PlaylistManager.setPendingPlaylist(playlist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(Podcast34608.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Stop sends the service's stop action when the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll position is saved first, so updatePlaylistView can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                // The save happens before the refresh request is sent.
                saveListPosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share prefers what the service is playing. Next comes the playlist's current item,
            // then a message naming the app.
            case R.id.share:
                String messageText = "";
                // The service's text is the formatted title plus the current item's uri, separated
                // by a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A title equal to the no-track string counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described with the
                    // same format as row shares.
                    AudioItem audioItem = playlist.getCurrentItem();
                    messageText = buildNowPlayingText(audioItem);
                }

                // The app-name message is used when neither source gave any text.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppActivities.getAppTitle(this, themeColor));
                }

                // Share the currently playing track
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);

                startActivity(intent);
                break;
            // The repeat items set the mode silently, since they pass no toast message.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle items are reported unhandled and go to the superclass.
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                handled = false;
                break;
            }
            default:
                handled = false;
                break;
        }

        // Unhandled items get the superclass's answer.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the scroll position
        saveListPosition();

        // Cleared on every pause.
        configChanging = false;
    }

    /**
     * Fills the managed dialogs just before each showing. For track info, each of five sections is
     * shown only when its field has text, and a section's heading, divider line and text change
     * together. For the progress dialog, this is where the metadata fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The superclass preparation runs first, then this screen's own ids.
        switch (id) {
            case DLG_TRACK_INFO:
                // Without the showing flag or the inflated view, the dialog keeps whatever content
                // it had.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // An empty title shows the no-title string instead of a blank line.
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        t.setText(trackInfoTitle);
                    } else {
                        t.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description all use the same three-view
                // pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // The album section follows the same visibility rules as the artist section.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // For files the year holds the tag text; for live streams it is empty and the
                // section stays hidden.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // The stream status section; only live streams fill it, so file tracks hide it.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }

                // Only the description section has a saved scroll position to bring back.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (t != null) {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);

                        // The scroll view may be missing from the layout; then the saved position
                        // is not applied.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // before layout would be clamped to the old content height.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (t != null) {
                        t.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for trackInfoItem. Live streams use a stream-info task. File tracks
            // use an asset or file tag task. Every path ends by posting either the result dialog
            // or an error toast to the Handler.
            case DLG_GETTING_TRACK_INFO:
                // Captured as a final local because the callbacks below need it.
                final AudioItem item = trackInfoItem;
                // With no item, the dialog is removed after this preparation returns, and the
                // selection error is shown.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                Toast.makeText(Podcast34608.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

                // Live streams have no file tags, so their server is asked for stream status
                // instead.
                if (item.source.isLive()) {
                    // A stream whose last fetch failed is not queried again.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // A null result counts as a failure and records the stream in lastBadHtml.
                        LiveStreamInfoCallback callback = new LiveStreamInfoCallback() {
                            @Override
                            public void onInfoAvailable(StreamInfo info) {
                                if (info == null) {
                                    onError();
                                    return;
                                }
                                showTrackInfo(item, info);
                            }

                            private void onError() {
                                // Remember the failing stream so it is not queried again
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };

                        // Held in trackInfoTask so a cancel of the progress dialog or onDestroy
                        // can stop it.
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream that failed before skips the network and shows its title with
                        // no status.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Kept while the tag fetch runs, so a recreation can start it again from saved
                    // state.
                    trackInfoItem = item;

                    // Tag results replace all five dialog fields. A null result takes the error
                    // path.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onInfoAvailable(TrackInfo info) {
                            if (info == null) {
                                onError(null);
                                return;
                            }
                            // Copied into finals before posting, so the posted Runnable only reads
                            // values fixed at callback time.
                            final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            final String description = item.description;
                            // Cleared at once, since the fetch has finished and the cancel
                            // listener must not find it.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);

                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        // Clears the fetch state and posts the error toast. The exception argument
                        // is not read.
                        private void onError(Exception e) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast34608.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through AssetManager. The playlist folder, when set,
                    // prefixes the uri; folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        // The path starts as the bare uri and gains the folder prefix only when a
                        // folder is set.
                        String filePath;
                        try {
                            filePath = item.uri;
                            String audioFolder = playlist.folder;
                            // Both a null folder and an empty one leave the bare uri.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(filePath);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // The failure is printed, then handled like any other fetch error.
                            e.printStackTrace();

                            // Clearing both fields stops a later recreation from retrying this
                            // asset.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        Toast.makeText(Podcast34608.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other track is read by path or uri through the file task.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the go-to-current-track item only while the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menus without the item are passed straight to the superclass.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlaying = false;
            int currentTrackIndex = -1;

            // Without a playlist or service, the defaults keep the item hidden.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                isPlaying = playlist.isSamePlaylist(p);
                currentTrackIndex = playlist.getCurrentIndex();
            }

            // Enable only if something is playing
            item.setVisible(isPlaying && (currentTrackIndex != -1));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Empty results mean the request was cancelled. Only
     * the first result is checked because only one permission is requested. A grant sets the sound
     * for the pending track with the type the request code stands for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending permission type, so it selects the sound type.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission has been granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission has been granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The requested permission has been granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes this screen did not issue go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Runs for every request code, so the pending request is cleared whether it succeeded or
        // not.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, an expanded one is refreshed again and a saved one is
     * reloaded if at most one day old.
     */
    @Override
    protected void onRestart() {
        // The superclass runs first, then the expandable-list checks.
        super.onRestart();

        // Non-expandable lists come from resources and need no reload.
        if (playlistExpandable) {
            // AdLoader is resumed only on this path.
            AdLoader.resume();

            // Any status other than EXPANDED or SAVED leaves the playlist untouched.
            PlaylistStatus loadStatus = Podcast34608_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else {
                // A saved list older than one day is not reused, and the manager's not-loaded
                // reply then triggers an expand.
                if (loadStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    /**
     * Only the superclass restores here; this screen's fields are restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Nothing beyond the superclass runs on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the recreation as a configuration change before the superclass returns the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh flags, the expandable flag and the status
     * text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always call the superclass so it can save the view hierarchy

        if (trackInfoItem != null) {
            // An in-flight fetch item is saved so onCreate can treat the dialog as still showing.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog text is saved whether or not the dialog is up, so a later showing can reuse
        // it.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saves the spinner and refresh flags that onCreateOptionsMenu needs after recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four receivers, each guarded so that a repeated
     * onStart does not bind or register twice. onStop undoes each step and resets the flags and
     * fields these guards test.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The default play mode is read from the podcast preferences each time the screen starts.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Looked up on each start because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the audio service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // Marked before binding, so onStop unbinds even if the connection has not arrived yet.
            audioServiceBindRequested = true;
            // The START action carries the player type for the binding.
            Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", PLAYER_TYPE);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting before binding keeps the service alive independently of this screen.
            startService(intent);

            // BIND_IMPORTANT raises the cache service's priority while this screen is bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // An existing binding selects this screen's cache files again, because another screen
            // may have switched them.
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast34608_cache.dat");
            }
        }

        // Cache events arrive here for downloads, status changes, deletions, loads, cancels and
        // errors.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Player events, which AudioServiceReceiver then filters to this screen's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Replies from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev711371.app852507.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Replies from the playlist manager for load, save, expand and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Releases everything onStart acquired. The list is saved first when needed, then the sync is
     * cancelled and the services unbound. The adapter loses its cache reference before the cache
     * service is released.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save already in progress is not started again.
        if (playlistExpandable && !Podcast34608_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling makes the task's loop stop and its result get discarded.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but never connected must still be undone.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter drops the cache first, so rows do not read a service that is about to be
        // released.
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCache(null);
        }

        // Asks the cache service to persist its data before the binding is dropped.
        AudioCacheService.requestSave(this, audioCacheService);

        // The cache service reference is nulled here, unlike the audio service, which keeps its
        // reference until onDestroy.
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one.
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped; onStart and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is taken down, since no expand reply can reach this screen once its
        // receivers are gone.
        hideRefreshAction();
    }

    /**
     * Keeps the palette's title color, ignoring -1.
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts a progress view on the refresh item. Without the item, progressPending records the
     * request so onCreateOptionsMenu can show it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress view and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Cleared even when there is no menu item.
        progressPending = false;
    }

    /**
     * Hands the current playlist to the manager's pending slot, then asks it to SAVE under the
     * playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.action.SAVE", null, this, Podcast34608_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev711371.app852507.PlaylistManager.extra.FILENAME", "Podcast34608_playlist.json");
        // The pending slot must be filled before the SAVE intent is sent.
        Podcast34608_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The array is read from resources on every call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not resolved yet; onCreate fills it from the theme.
     */
    int themeColor = -1;
    /**
     * -1 in both pending fields means no sound request is in progress.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starts as STREAM until onStart reads the preference.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Set by the service connection and cleared only in onDestroy. Code that uses it checks it for
     * null first.
     */
    private AudioService audioService;
    /**
     * -1 until onCreate reads the display.
     */
    private int displayRotation = -1;
    /**
     * A track requested by the launch intent; -1 means none. It is cleared after the first
     * autoplay attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Non-null only while the cache service is bound; onStop nulls it.
     */
    private AudioCacheService audioCacheService;
    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Each service has a bound flag, set when the connection arrives, and a requested flag, set
     * when binding starts. The guards test both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    private boolean audioCacheBound = false;
    private boolean audioCacheBindRequested = false;
    /**
     * These gate the ringtone, notification and alarm menu actions in onContextItemSelected.
     */
    private boolean ringtonePending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    /**
     * Gates the share entry in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu shows share as an action or removes it.
     */
    private boolean showShare = true;
    /**
     * The inflated track-info layout, created by onCreateDialog.
     */
    private View trackInfoView;
    /**
     * The description scroll offset, saved on rotation and applied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched, or null when no fetch is in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so it can be cancelled.
     */
    BackgroundTask trackInfoTask;
    /**
     * Volatile because the live-stream callback that writes it and the main thread that reads it
     * may run on different threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be visible; saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView;
    /**
     * Found lazily and cleared when views may change.
     */
    private TextView trackTitleView;
    /**
     * The last status or error text, kept for instance state.
     */
    private String statusText;
    /**
     * Set from the toolbar palette callback.
     */
    private int toolbarColor;

    /**
     * When the audio service connects, a service with no playlist is given this one. A service
     * holding the same playlist has its instance adopted here. Then a cache sync runs, and any
     * autoplay that updatePlaylistView had to skip is performed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service is read from its reference.
            ServiceBinder binder = (ServiceBinder) iBinder;

            // The reference may yield null, which the check below handles.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;

            // Nothing is handed over until a playlist exists.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // An empty or missing service list gets this one, and playback is flagged to start
                // when ready.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setPendingStart(true);
                } else {
                    // A different playlist in the service is left alone, so its playback
                    // continues.
                    boolean sameType = playlist.isSamePlaylist(p);

                    if (sameType) {
                        // Adopting the service's instance means the list shows the exact object
                        // the service advances.
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPendingStart(true);

                        EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(p);
                        }
                    }
                }

                // Rows can now show the current track's live state.
                startCacheSync();

                // Same precedence as updatePlaylistView: the requested track first, then the first
                // episode. Both flags are cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The menu is rebuilt so the go-to-current-track visibility reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Only the flag changes; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, this screen's cache files are selected. The service is
     * flagged to start if it plays this list, the adapter gets the cache, and a sync runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            audioCacheBound = true;

            // Use the playlist cache data
            audioCacheService.selectFile("audio_cache.dat");
            // The playlist's own cache data is loaded besides the shared file, and a LOADED
            // broadcast for either file triggers another sync.
            audioCacheService.preloadCache("Podcast34608_cache.dat");

            // Only a service playing this list is flagged to start.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setPendingStart(true);
                }
            }

            // The adapter can now show download states.
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCache(audioCacheService);
            }

            // A sync runs now that both file existence and cache state can be checked.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            // Disconnection detaches the cache from the adapter so rows stop querying it.
            audioCacheBound = false;
            audioCacheApi = null;

            // The adapter drops its cache reference here, as it does in onStop.
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible and then toggles
     * blinkVisible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Updates the seek bar and elapsed time from the service's position. It reposts itself on the
     * seek bar every 1000 ms while the service plays, and stops once playback stops or the views
     * are gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops early while no service is bound.
            if (audioService == null) {
                return;
            }

            AudioService localAudioService = audioService;
            if (seekBar == null) {
                return;
            }

            // -1 means no position is available and shows as "0:00".
            int position = localAudioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(FormatUtils.formatMillis(position));
                }
            } else {
                // The -1 is still passed to the seek bar, while the time text reads "0:00".
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Reposting through the seek bar ties the loop to a view that onStop clears.
            if (localAudioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /** The mode setRepeatMode saved, OFF until one is. */
    private Playlist.RepeatMode playlistRepeatMode() {
        // Reads the shared preferences file that setRepeatMode writes.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev711371.app852507.SoundBoardActivity", Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Matches the cache service's record for each playlist item with the files on disk and the
     * download settings. With the player bound, it also queues downloads and makes the playing
     * state agree with the service. onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Set whenever a cache record is changed, and returned.
            boolean changed = false;
            // onStop and onDestroy clear the screen's fields while this may still run.
            AudioCacheService audioCacheService = Podcast34608.this.audioCacheService;
            AudioService audioService = Podcast34608.this.audioService;

            // With no playlist or no cache service, nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null) {
                // keepDownloads decides whether cached files count as available; allowDownloads
                // decides whether queued items start downloading.
                boolean useCache = NetworkUtils.keepDownloads();
                boolean autoDownload = NetworkUtils.allowDownloads();

                // With a bound player, the loop also checks playing states; without one, only
                // availability is reconciled.
                if (audioService != null) {
                    // With another playlist in the service, isPlaying is false, so the
                    // current-item branches below never match.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrentItem below compares each item with this one.
                    AudioItem currentItem = (isPlaying) ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks for cancellation on every item.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Decides whether this row's state should mirror the service.
                        boolean isCurrentItem = item.sameAs(currentItem);

                        // Items the cache service has no record for skip reconciliation but can
                        // still receive the playing state below.
                        if (audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // Trace: an available entry whose file is missing, or with
                            // keepDownloads off, becomes unavailable. An unavailable DOWNLOADED
                            // entry becomes available if its file exists and keepDownloads is on;
                            // otherwise it resets to NONE.
                            if (cacheItem.available) {
                                if (!useCache || !cachedFileExists(cacheItem.path)) {
                                    audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            } else {
                                // Unavailable entries in any other state are left as they are.
                                if ((cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                    if (useCache && cachedFileExists(cacheItem.path)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // The state is read from the cache item fetched at the top of this
                            // iteration.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading when downloads are allowed, unless
                            // they are live or not downloadable.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // Download this item
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else {
                                // A PLAYING or STREAMING mark on a track that is not the service's
                                // current one is set to STOPPED.
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current track's state follows the service: streaming, playing or
                        // paused. A stopped service leaves it as it is.
                        if (isPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No player is bound, so only file availability is reconciled.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        // Items without a cache record are skipped.
                        if (audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                            // Same availability rules as above. The continue statements skip the
                            // changed flag when nothing changes.
                            if (cacheItem.available) {
                                if (useCache && cachedFileExists(cacheItem.path)) {
                                    continue;
                                }
                                audioCacheService.setAvailable(uri, false);
                            } else {
                                // Only DOWNLOADED entries can become available again.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && cachedFileExists(cacheItem.path)) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when one of the three updates above ran.
                            changed = true;
                        }
                    }
                }
            }

            // The result tells onPostExecute whether to redraw.
            return changed;
        }

        /**
         * Runs on the main thread after the background work.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled or unchanged run leaves the list alone; the view is checked for null
            // before redrawing.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
