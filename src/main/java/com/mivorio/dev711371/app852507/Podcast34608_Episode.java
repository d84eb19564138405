/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete the cached audio of the shown track. In onStart it binds to an audio
 * playback service and an audio cache service and registers three local broadcast receivers;
 * onStop unbinds, unregisters and clears them, so the service fields are null outside that window
 * and the handlers check them. currentTrackIndex is the shown track, and the shown track counts as
 * playing here only when the service holds an equal playlist and the same track index. Broadcasts
 * are matched against the shown track's URI, and the status text, seek bar, play and pause buttons
 * and download menu items are refreshed from service and cache state.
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

import com.mivorio.dev711371.app852507.AudioService.PlaybackState;
import com.mivorio.dev711371.app852507.CacheItem.CacheState;

import java.util.Date;

/**
 * Audio episode activity
 */
public class Podcast34608_Episode  extends MivorioActivity {
	/**
	 * Checks whether the parent activity is still reachable from this activity.
	 */
	private static MivorioActivity.MaterialParentChecker parentChecker = new MivorioActivity.MaterialParentChecker();

	// Download menu items and context menu entries are enabled
	private static boolean downloadEnabled = true;
	
	/**
	 * Receive state changed notifications from audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the views can be touched
            // directly here.
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev711371.app852507.extra.CURRENT_ITEM");

                // The broadcast counts as this screen's playback only if the player type is 2, the
                // playlist's current index is the shown track and the broadcast item matches the
                // playlist's current item; otherwise the controls show play, the position resets
                // to 0:00 and the time label starts blinking.
                if (playerType != 2 || playlist == null || currentItem == null  ||
                		playlist.getCurrentIndex() != currentTrackIndex || !currentItem.isSameItem(playlist.getCurrentItem())) {
                	// Something playing in a different activity
                    resetProgress();
                    updatePlayControls(false);
                    startBlink();
                } else {
	                // Enum valueOf throws IllegalArgumentException for a string that is not a
	                // PlaybackState name and NullPointerException for a null state.
	                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
	                updatePlayControls(playState == AudioService.PlaybackState.Playing);
	                // NONE is only a starting value; each handled state below assigns its own
	                // status before showCacheStatus runs, and the other states return first.
	                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			        if (playState == AudioService.PlaybackState.Playing) {
			            updateSeekBar();
			            startBlink();
			            // resolveCacheState prefers the cache's own status, so a track the cache
			            // reports as DOWNLOADED keeps showing DOWNLOADED rather than PLAYING.
			            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
			        } else if (playState == AudioService.PlaybackState.Paused) {
			            stopBlink();
			            cacheState = CacheItem.CacheState.PAUSED;
			        } else if (playState == AudioService.PlaybackState.Stopped) {
			            resetProgress();
			            startBlink();
			            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
			        } else if (playState == AudioService.PlaybackState.Preparing) {
			        	// Preparing returns before showCacheStatus so the buffering text is not
			        	// overwritten; that text appears only for remote tracks with no cached
			        	// copy, or when the cache service is not bound.
			        	startBlink();
						if (playlist != null) {
					        AudioItem item = playlist.getItem(currentTrackIndex);
					        if (item != null) {
						        if (item.isRemote()) {
						        	// Show buffering status while streaming an uncached file
						        	if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
							        }
						        }
					        }
						}
						return;
			        } else {
			        	// Any other playback state leaves the status text and menus as they are.
			        	return;
			        }
	    	        showCacheStatus(cacheState);
			        // The jump-to-playing-track menu item is refreshed only once playback is
			        // actually running.
			        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
			        	updateTrackMenuItem();
			        }
                }
            } else if ("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates for files other than the shown one are ignored; a matching
            	// position, in milliseconds, moves the seek bar and the time label and is stored
            	// as the file's cached progress.
            	String file = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
            	if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up when the field is null, so the seekBar field is
                    // set inside this branch.
                    if (getSeekBar() != null) {
                    	seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
            	}
            } else if ("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
            	// Ignore
            } else if ("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED".equals(action)) {
            	// A missing extra gives -1; the track switches only when the index differs from
            	// the shown one, and showTrack returns early when the playlist has no item at that
            	// index.
            	int trackIndex = intent.getIntExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", -1);
            	if (trackIndex != currentTrackIndex) {
            		showTrack(trackIndex);
            	}
            } else if ("com.mivorio.dev711371.app852507.broadcast.ERROR".equals(action)) {
            	// The ERROR label is shown only while the audio service is bound.
            	if (audioService != null) {
                	showCacheStatus(CacheItem.CacheState.ERROR);
            	}
            } 
        }
    }
	
	/**
	 * Receive progress notifications from file downloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS".equals(action)) {
            	String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	// getCurrentUri returns an empty string when nothing is shown, and the length
            	// check keeps an empty broadcast URI from matching it.
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            		long progress = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.PROGRESS_BYTES", 0);
            		long total = intent.getLongExtra("com.mivorio.dev711371.app852507.extra.TOTAL_BYTES", 0);
            		// With a known total the text shows progress of total bytes and the bar uses
            		// both values after FormatUtils.scaleBytes; a total of 0 or less shows only
            		// the byte count and leaves the bar unchanged.
            		if (total > 0) {
                		setStatusMessage(FormatUtils.formatProgress(context, progress, total,
                			context.getString(R.string.downloading_x_of_y_bytesize)));
                		int progressKb = FormatUtils.scaleBytes(progress);
                		int totalKb = FormatUtils.scaleBytes(total);
                		// The bar is found lazily and shares the downloadProgress field with
                		// hideDownloadProgress.
                		if (downloadProgress == null) {
                			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                		}
                		if (downloadProgress != null) {
                			downloadProgress.setMax(totalKb);
                			downloadProgress.setProgress(progressKb);
                			// Example: scaled progress 512 of 1024 keeps the bar visible, while
                			// 1024 of 1024 hides it.
                			downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                		}
            		} else {
                		setStatusMessage(FormatUtils.formatSize(context, progress,
                			context.getString(R.string.downloading_x_bytesize)));
            		}
                	// Progress can change which of download and cancel should be visible, so the
                	// menu is rechecked on every update.
                	updateMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED".equals(action)) {
            	String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            		// A cancelled download also hides the progress bar so no stale fraction stays
            		// on screen.
            		showCacheStatus(CacheItem.CacheState.CANCELLED);
            		hideDownloadProgress();
                	updateMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR".equals(action)) {
            	String uri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                	String errorMessage = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
            		// A non-empty error text from the downloader replaces the generic ERROR label.
            		if (errorMessage != null && errorMessage.length() > 0) {
                    	setStatusMessage(context.getString(R.string.error_message, errorMessage));
            		} else {
                		showCacheStatus(CacheItem.CacheState.ERROR);
            		}
            		hideDownloadProgress();
                	updateMenuItems();
            	}
            } 
        }
    }
	
	/**
	 * Receive state changed notifications from audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILENAME");
                // Only the two cache files that the cache service connection selects and preloads
                // trigger a menu refresh once loaded.
                if (fileName != null &&
                		(fileName.equals("audio_cache.dat") || 
        						fileName.equals("Podcast34608_cache.dat"))) {
            		updateMenuItems();
            		
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	// A download starting for the shown file can hide the download item and show
            	// cancel.
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            	"com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		// Both a finished download and a file already present mean the track is now
            		// cached, so the bar hides and the delete item can appear.
            		hideDownloadProgress();
            		updateMenuItems();
            		showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    // The file is marked DOWNLOADED in the cache; position stays -1 when the audio
                    // service is unbound, and then only the status is stored without a position.
                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                	// The deleted message stays for 4500 ms; the delayed runnable then shows
                	// PLAYING or PAUSED from the audio service, or the cache status otherwise,
                	// reading the service fields at run time because onStop may have cleared them
                	// meanwhile.
                	setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                    		uiHandler.postDelayed(new Runnable() {
                    			@Override
                    			public void run() {
                    				if (audioService != null) {
                    					if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                        				} else if (audioService.isPaused()) {
                        		            showCacheStatus(CacheItem.CacheState.PAUSED);
                        				} else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                        				}
                    				} else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                    				}
                            		updateMenuItems();
                    			}
                    		}, 
                    		4500);
                    	}
                    // The toast shows immediately, independent of the delayed status restore
                    // above.
                    Toast.makeText(Podcast34608_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                        .show();
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED".equals(action)) {
            	String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FROM_URI");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
            		// A cancelled cache download shows CANCELLED and lets the download item
            		// reappear.
            		showCacheStatus(CacheItem.CacheState.CANCELLED);
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR".equals(action)) {
            	// The cache's ERROR broadcast carries its file in the FILE extra rather than
            	// FROM_URI.
            	String fromUri = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
            	if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                	String errorMsg = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.ERROR_MESSAGE");
                	// A non-empty error text is shown in place of the generic ERROR label.
                	if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                	} else {
                		showCacheStatus(CacheItem.CacheState.ERROR);
                	}
            		updateMenuItems();
            	}
            } else if ("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            	String file = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.FILE");
            	if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
            		String statusString = intent.getStringExtra("com.mivorio.dev711371.app852507.extra.STATUS");
            		if (statusString != null) {
            			// valueOf throws IllegalArgumentException for a status string that is not
            			// a CacheState name; a null status is skipped by the check above.
            			CacheItem.CacheState cacheState = CacheState.valueOf(statusString);
                		showCacheStatus(cacheState);
                		updateMenuItems();
            		}
            	}
            }
        }
    }
	
	/**
	 * Implementation of play button click.
	 */
	final class PlayClickListener implements View.OnClickListener {        
	    @Override
	    public void onClick(View v) {
	    	// playbackMode is the default play mode read from preferences in each onStart, so a
	    	// tap follows the current setting.
	    	startPlayback(playbackMode);
            getActivityTitleForAnalytics();
	    }
	}
	
	/**
	 * Implementation of pause button click.
	 */
	final class PauseClickListener implements View.OnClickListener {        
	    @Override
	    public void onClick(View v) {
            // pausePlayback does nothing unless the service holds this playlist on the shown
            // track.
            pausePlayback();
	    }
	}

	// Index of this activity
	int activityId = -1;

	// Managed playlist
	private Playlist playlist;
	
	// Index of track to show.
	private int currentTrackIndex = -1;

	// Audio player service
	private AudioService audioService;

	// Audio cache service
	private AudioCacheService audioCacheService;
	
	/**
	 * Each Binding flag marks a bind request that is still pending and each Bound flag a completed
	 * connection; onStart binds only when both are false, and onStop unbinds when either is true
	 * and then clears both.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private boolean audioCacheBinding;
	private boolean audioCacheBound;
	
	/**
	 * True turns the share item into an always-shown action with an icon; false removes it in
	 * onCreateOptionsMenu.
	 */
	private boolean showShareItem = true;
	
    // View visibility status for blink animation
    private boolean blinkVisible;

    // Menu item for returning to track that is playing
    private MenuItem goToCurrentTrackItem;
    
    /**
     * The download, cancel and delete item fields are captured in onCreateOptionsMenu and stay
     * null until then, so every visibility update checks them for null.
     */
    private MenuItem downloadItem;
    
    private MenuItem cancelDownloadItem;
    
    private MenuItem deleteItem;

    // Podcast play mode, updated on activity start.
    private PlayMode playbackMode = PlayMode.STREAM;

    // Refresh UI on UI thread
    private final Handler uiHandler = new Handler();

    // Background color from the toolbar swatch
    private int toolbarColor;
    /**
     * Replaced by applyToolbarColor, which onCreate calls with -1 to take the theme's toolbar text
     * color when the theme defines one.
     */
    private int toolbarTint = 0xdfffffff;
        
    // Broadcast receivers for audio service notifications
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receivers for audio cache service notifications
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Broadcast receivers for file downloader service notifications
    private FileDownloaderReceiver fileDownloaderReceiver;
    
    // Broadcast manager for in-app broadcasts
	private LocalBroadcastManager localBroadcastManager;
	
	// Interface for connecting main activity with audio service
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; an empty reference returns
            // before serviceBound is set, leaving serviceBinding true until onStop.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
            	return;
            }
            serviceBound = true;
            updateSeekBar();

            // Reconciles playlists: an equal service playlist is adopted so both share one object,
            // a different one is replaced only when it is not preparing, playing or paused, and a
            // missing or empty one is always replaced and the player type set to 2.
            if (playlist != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != PlaybackState.Preparing && 
							servicePlaylist.playbackState != PlaybackState.Playing && servicePlaylist.playbackState != PlaybackState.Paused) {
	            		audioService.setPlaylist(playlist);
		                audioService.playerType = 2;
					}
                } else {
            		audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
                }
        		// The menu is rebuilt because the go-to-track and download items depend on the now
        		// bound service.
        		supportInvalidateOptionsMenu();
        		
        		// Check if playing in this activity
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex  && 
                		audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
            	// Playing from somewhere else?
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
            		String className = getClass().getName();
            		if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityKey)) {
            			playlist = servicePlaylist;
            			showTrack(playlist.getCurrentIndex());
            		}
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later handler treat the audio service as unbound.
            serviceBound = false;
            audioService = null;
        }
    };
	
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService == null) {
            	return;
            }
            // Selects the general cache file and preloads this podcast's file; onStart repeats
            // both calls when already bound, and the LOADED broadcast for either refreshes the
            // menu.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast34608_cache.dat");
            
            if (playlist != null) {
            	AudioItem item = playlist.getItem(currentTrackIndex);
            	if (item != null) {
            		// The status label can only be filled now, because cache state comes from this
            		// service.
            		updateCacheStatus(item.uri);
            		
        			// Playing from this activity?
            		boolean playing = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
            			audioService.trackIndex == currentTrackIndex);
	        		// The cached position is restored only when the service is not on this track,
	        		// so a live position drawn by updateSeekBar is not overwritten.
	        		if (!playing) {
	        			// Restore seekbar to cached value
	        			restoreCachedProgress(item.uri);
	                }
            	}
        		// Download, cancel and delete visibility depend on cache status, which is known
        		// only from here on.
        		updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the cache-dependent menu items hide on their next
            // refresh.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
	
	/**
	 * Finds the seek bar lazily; onStop clears the field, so the next call after a restart looks
	 * it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
    /**
     * Prefer the cached state of the file over the given fallback state.
     */
    private CacheState resolveCacheState(String file, CacheState cacheState) {
        // Example: a cached status of DOWNLOADED with fallback PLAYING returns DOWNLOADED, while
        // NONE or an unbound cache service returns the fallback unchanged.
        CacheState checkedCacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            checkedCacheState = audioCacheService.getStatus(file);
        }
        if (checkedCacheState != CacheItem.CacheState.NONE) {
            cacheState = checkedCacheState;
        }
        return cacheState;
    }
    
	/**
	 * A tint of -1 means use the theme's toolbar text color; if the theme attribute or its style
	 * does not resolve, the previous tint is kept, and the result then colors the controls below.
	 */
	private void applyToolbarColor(int toolbarTint) {
		// Use the theme's toolbar text color when no color is given.
		if (toolbarTint == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.resolveStyle(this, themeResId));
			}
		} else {
			this.toolbarTint = toolbarTint;
		}

		// Apply selected color on main activity controls
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps each icon's shape and replaces its colors with the tint.
			playButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		// The five labels in the controls panel share the same tint so they stay readable on the
		// swatch background.
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.toolbarTint);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(this.toolbarTint);
		}
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.toolbarTint);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(this.toolbarTint);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.toolbarTint);
		}
	}
	
	/**
	 * Never returns null: the result is an empty string when there is no playlist or no item at
	 * currentTrackIndex.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
        	AudioItem item = playlist.getItem(currentTrackIndex);
        	if (item != null) {
        		uri = item.uri;
        	}
		}
		return uri;
	}
	
	private boolean isCurrentFile(String file) {
		// Null and empty names never match, even when no track is shown and getCurrentUri is also
		// empty.
		return (file != null && file.length() > 0 && file.equals(getCurrentUri()));
	}

    private void restoreCachedProgress(final String file) {
		// Restore last cached playback position
        if (audioCacheService != null) { 
        	// A stored position of 0 or less leaves the seek bar and time label unchanged.
        	int seekPosition = audioCacheService.getProgress(file);
        	if (seekPosition > 0 && getSeekBar() != null) {
        		seekBar.setProgress(seekPosition);
        		setCurrentTime(FormatUtils.formatMillis(seekPosition));
        	}
        }
	}
	
	/**
	 * Apply current layout resource.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	// Playback position seek bar
	private SeekBar seekBar;

	/**
	 * Refreshes the position once a second through seekBar.postDelayed; rescheduling stops when
	 * playback is no longer running, when onStop clears the seek bar field, or when the service is
	 * unbound.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (Podcast34608_Episode.this.seekBar != null) {
				// While paused the position is drawn once and not rescheduled.
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					// Update playback position only if we are playing in this activity
					boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.trackIndex == currentTrackIndex);

					// The bar moves only while the service is on this playlist's shown track, but
					// polling goes on for any running playback so a later return to the track is
					// picked up.
					if (playing) {
						int whereYouAt = audioService.getCurrentPosition();
						// A position of 0 or less shows 0:00.
						if (whereYouAt > 0) {
							Podcast34608_Episode.this.seekBar.setProgress(whereYouAt);
							Podcast34608_Episode.this.setCurrentTime(FormatUtils.formatMillis(whereYouAt));
						} else {
							Podcast34608_Episode.this.seekBar.setProgress(0);
							Podcast34608_Episode.this.setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						Podcast34608_Episode.this.seekBar.postDelayed(Podcast34608_Episode.this.positionUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Sets position and label to zero but leaves the seek bar maximum as it was.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Set media button visibility.
	 */
	private void updatePlayControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
		// The shared buttons area follows the state: while playing a tap pauses, otherwise it
		// plays; exactly one of the play and pause buttons is visible.
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		} 
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	private void updateSeekBar() {
		// The bar is always looked up again here instead of reusing the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
        	boolean shownTrackIsPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
    			audioService.trackIndex == currentTrackIndex);
        	
            // With the shown track prepared in the service, max and position come from the
            // service; otherwise the shown track's cached position is used, or 0.
            if (audioService.isPrepared() && shownTrackIsPlaying) {
                // The max is the service duration, in the same milliseconds as positions, so bar
                // progress can go straight to seekTo.
                seekBar.setMax(audioService.getDuration());
                int whereYouAt = audioService.getCurrentPosition();
        		if (whereYouAt > 0) {
                    seekBar.setProgress(whereYouAt);
           			setCurrentTime(FormatUtils.formatMillis(whereYouAt));
        		} else {
        			seekBar.setProgress(0);
       				setCurrentTime("0:00");
        		}
            	int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? FormatUtils.formatMillis(totalTime) : "0:00");
        		if (audioService.isPlaying()) {
            		// The first position update is scheduled here; positionUpdater keeps
            		// rescheduling itself while playback runs.
            		seekBar.postDelayed(positionUpdater, 1000);
        		}
            } else {
        		// Check if cached playback position is available
    	        AudioItem item = null;
    	        if (playlist != null) {
    	        	item = playlist.getItem(currentTrackIndex);
    	        }
                if (audioCacheService != null && item != null) {
                	int cachedProgress = audioCacheService.getProgress(item.uri);
            		if (cachedProgress > 0) {
                		seekBar.setProgress(cachedProgress);
                		setCurrentTime(FormatUtils.formatMillis(cachedProgress));
            		} else {
            			seekBar.setProgress(0);
            			setCurrentTime("0:00");
            		}
                } else {
        			// Without a cache service or shown item the bar returns to 0, and the time
        			// label keeps its text.
        			seekBar.setProgress(0);
                }
            }
            // Each call installs a fresh listener in place of the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes made by code, where fromUser is false, are ignored, so setProgress
                    // calls from the updater and broadcasts never seek.
                    if (!fromUser || audioService == null) {
	                	return; 
	                }
	                // Set if playing in this activity
	                boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        			audioService.trackIndex == currentTrackIndex);
	                // Dragging seeks the service only when it is on the shown track, but the label
	                // and cached progress always follow, so a later play starts from the dragged
	                // point through getSeekPosition.
	                if (playing) {
	                	audioService.seekTo(progress);
	                }
	                setCurrentTime(FormatUtils.formatMillis(progress));
	                // Save position change to cache regardless of playing or viewing current track
	                if (audioCacheService != null) {
                		audioCacheService.setProgress(getCurrentUri(), progress);
	                }
               }
            });
			// Pause shows only when the service is playing and is on this playlist's shown track.
			updatePlayControls(audioService.isPlaying() && shownTrackIsPlaying);
		}
	}
	
	/**
	 * Start blinking current time. 
	 */
    private void startBlink() {
    	// Nothing blinks until setCurrentTime has found the time label; the label is shown at once
    	// so blinking starts from a visible state.
    	if (blinkHandler != null && timeCurrent != null) {
	        blinkHandler.start();
	        timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stop blinking current time. 
	 */
	private void stopBlink() {
        // The handler may be missing, so stopping is skipped rather than failing.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
    }

	/**
	 * Toggles current time visibility for the blink animation.
	 */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the label according to blinkVisible and then flips the flag,
            // so successive runs alternate.
            if (Podcast34608_Episode.this.timeCurrent != null) {
	        	Podcast34608_Episode.this.timeCurrent.setVisibility(
	        		Podcast34608_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            Podcast34608_Episode.this.blinkVisible = !Podcast34608_Episode.this.blinkVisible;
            }
        }
    });    

    /**
     * Show playback progress in minutes and seconds.
     */
	private void setCurrentTime(String time) {
		// Finds the label lazily; without one in the layout the text is dropped.
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}
	
	/**
     * Show total duration in minutes and seconds.
     * 
     * @param time
     *            the time to show
     */
	private void setTotalTime(String time) {
		// Finds the total time label lazily, like setCurrentTime, and drops the text if it is
		// absent.
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}
	
    private void updateCacheStatus(String file) {
    	// With no cache service bound the status text stays as it was.
    	if (audioCacheService != null) {
    		CacheItem.CacheState cacheState = audioCacheService.getStatus(file);
    		showCacheStatus(cacheState);
    	}
    }
	
	/**
	 * Make download progress bar invisible
	 */
	private void hideDownloadProgress() {
		// Finds the bar lazily and shares the downloadProgress field with FileDownloaderReceiver.
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Update download menu item visibility
	 */
	private void updateMenuItems() {
        // changed records whether any item flipped, so the menu is invalidated only on a real
        // change.
        boolean changed = false;
        
        if (audioCacheService != null && playlist != null) {
	        String file = getCurrentUri();
	        AudioItem item = playlist.getItem(currentTrackIndex);
	        // Download and cancel need a remote track not yet cached, delete needs a remote track
	        // already cached; for example a remote track reported DOWNLOADING and not yet cached
	        // shows only cancel, since isDownloadable rejects DOWNLOADING.
	        boolean show = (item != null && item.isRemote() && 
	            	!audioCacheService.hasCachedFile(file));
	        if (downloadItem != null) {
	        	boolean wasVisible = downloadItem.isVisible();
	        	boolean visible = (show && isDownloadable(file));
	        	if (wasVisible != visible) {
	             	downloadItem.setVisible(visible);
		        	changed = true;
	        	}
	        }
	        if (cancelDownloadItem != null) {
	        	boolean wasVisible = cancelDownloadItem.isVisible();
	        	boolean visible = (show && isDownloading(file));
	        	if (wasVisible != visible) {
	        		cancelDownloadItem.setVisible(visible);
		        	changed = true;
	        	}
	        }
	        if (deleteItem != null) {
	        	boolean wasVisible = deleteItem.isVisible();
	        	boolean visible = (item != null && item.isRemote() && audioCacheService.hasCachedFile(this.getCurrentUri()));
	        	if (wasVisible != visible) {
	        		deleteItem.setVisible(visible);
		        	changed = true;
	        	}
	        }
        } else {
	        // Without the cache service or a playlist, all three download items are hidden.
	        if (downloadItem != null  && downloadItem.isVisible()) {
	         	downloadItem.setVisible(false);
	        	changed = true;
	        }
	        if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        		cancelDownloadItem.setVisible(false);
	        	changed = true;
	        }
	        if (deleteItem != null && deleteItem.isVisible()) {
        		deleteItem.setVisible(false);
	        	changed = true;
	        }
        }
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	/**
	 * Check if file can be downloaded.
	 * 
	 * @param file List file to check
	 * @return True if file can be downloaded
	 */
	private boolean isDownloadable(String file) {
		// An unbound cache service never allows a download.
		if (audioCacheService == null) {
			return false;
		}
    	CacheState status = audioCacheService.getStatus(file);
    	// QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a new download; any other status,
    	// including NONE, CANCELLED and ERROR, allows one.
    	return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && 
			status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}
	
    private boolean isDownloading(String file) {
	   if (audioCacheService == null) {
		   return false;
	   }
       // Only DOWNLOADING counts here; QUEUED does not.
       return (audioCacheService.getStatus(file) == CacheState.DOWNLOADING);
    }
	
    private boolean isQueuedOrDownloading(String file) {
    	if (audioCacheService == null) {
 		   return false;
 	   	}
        CacheState checkStatus = audioCacheService.getStatus(file);
        // Used by the options and context menus so a queued download can be cancelled too.
        return (checkStatus == CacheState.QUEUED || checkStatus == CacheState.DOWNLOADING);
     }

	/**
	 * Start playback of the shown track from the seek bar position.
	 */
	private void startPlayback(PlayMode playMode) {
        // Local files and assets play at once; cached remote tracks play from the cache; uncached
        // remote tracks stream in STREAM mode or, in any other mode, start a cache download with a
        // play pending intent. Each playing route sends the seek bar position as SEEK_TO and
        // stores it as cached progress.
        Intent svc; 
        // A missing playlist or invalid index does nothing.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
        	// A bound service is handed this playlist with auto-play on before the play intent
        	// arrives, so playback moves here even if another screen was using the service.
        	if (audioService != null) {
        		// Switch service automatically if in different activity
        		audioService.setPlaylist(playlist);
        		audioService.playerType = 2;
        		audioService.setAutoPlay(true);
        	}
        	AudioItem item = playlist.getItem(currentTrackIndex);
        	if (item != null) {
        		if (item.isLocalFile() || item.isAsset()) {
		            svc = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY",
		                    null, getApplicationContext(), AudioService.class);
		            svc.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", currentTrackIndex);
		            svc.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
		            // The seek bar position is both sent to the service and stored, so a later
		            // restore shows the same starting point.
		            int position = getSeekPosition();
		            svc.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
		            if (audioCacheService != null) {
		            	audioCacheService.setProgress(item.uri, position);
		            }
		            showCacheStatus(CacheItem.CacheState.PLAYING);
		    	    startAudioService(svc);
	        	} else if (!item.isUnsupported() && item.isRemote()) {
	        		if (audioCacheService != null) {
	            		if (audioCacheService.hasCachedFile(item.uri)) {
			            	svc = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY",
				                    null, getApplicationContext(), AudioService.class);
				            svc.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", currentTrackIndex);
				            svc.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
			                int position = getSeekPosition();
			                svc.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
		                	audioCacheService.setProgress(item.uri, position);
				            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
				            // STREAMING replaces PLAYING when the service is still streaming this
				            // same file even though a cached copy now exists.
				            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
				                cacheState = CacheState.STREAMING;
				            }
				            showCacheStatus(cacheState);
				    	    startAudioService(svc);
	            		} else {
		            		if (playMode == PlayMode.STREAM) {
			                    svc = new Intent("com.mivorio.dev711371.app852507.audio.action.PLAY",
			                              null, getApplicationContext(), AudioService.class);
			                    svc.putExtra("com.mivorio.dev711371.app852507.extra.TRACK_INDEX", currentTrackIndex);
			                    svc.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
			                    int position = getSeekPosition();
			                    svc.putExtra("com.mivorio.dev711371.app852507.extra.SEEK_TO", position);
		                    	audioCacheService.setProgress(item.uri, position);
			                    CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
				            	// Conversely, while the service plays this file from a local file
				            	// the label says PLAYING although the cache has no copy.
				            	if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromFile()) {
				                    cacheState = CacheState.PLAYING;
				            	}
			                    showCacheStatus(cacheState);
			            	    startAudioService(svc);
		            		} else {
		            			// Make sure that file can be downloaded
			            		if (isDownloadable(item.uri)) {
					                final String fromUri = item.uri;
					    			if (fromUri != null && fromUri.length() > 0) {
						                if (NetworkUtils.isExternalStorageAvailable()) {
						            		// Save current playback position
						                	audioCacheService.setProgress(item.uri, getSeekPosition());
						                	// A false return means the cache service refused the
						                	// request; the play pending intent gets a fresh code
						                	// from RequestCodes.next so it does not replace
						                	// earlier pending intents with the same target.
						                	if (!audioCacheService.startDownload(fromUri, false, true, Podcast34608.createPlayPendingIntent(this, playlist, currentTrackIndex, item.title, RequestCodes.next()))) {
						                		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						                	}
						                } else {
						                    Toast.makeText(this, R.string.error_external_storage_not_available,
						                        Toast.LENGTH_LONG).show();
						                }
					    			}
				            	}
			            	}
		            	}
	        		} else {
	        			// Remote tracks go through the cache service even when streaming, so an
	        			// unbound cache only shows an error.
	        			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
	        		}
	        	} 
        	}
        }
    }	    
	
	private int getSeekPosition() {
		// Returns the bar progress in milliseconds, or 0 when the layout has no seek bar; playback
		// starts from this value.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Pause playback of the shown track.
	 */
	private void pausePlayback() {
		// Playback of shown track active?
        boolean playing = (audioService != null &&
			playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrackIndex);
        // Pause is sent only for the shown track; another track playing in the service is left
        // running.
        if (playing) {
	        Intent svc = new Intent("com.mivorio.dev711371.app852507.audio.action.PAUSE",
	              null, getApplicationContext(), AudioService.class);
	        if (audioCacheService != null) {
	        	// The cache status is set to PAUSED before the service confirms the pause.
	        	audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
	        }
	        startService(svc);
        }
    }
	
	private boolean isPlayingPlaylist() {
		// True when the service holds this playlist, whatever its track or playback state.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean isCurrentTrackPlaying() {
		// Also requires the service's track to be the shown one; it does not check whether audio
		// is actually running.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.trackIndex == currentTrackIndex);
	}
	
	private boolean isCurrentTrack() {
		// Compares the playlist's own current index with the shown track, without consulting the
		// service.
		return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
	}

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

	private void showCacheStatus(CacheItem.CacheState cacheState) {
        String statusStr = "";
        
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        
        if (statusText != null) {
        	// STOPPED and READY clear the status text; every other state shows its label.
        	if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
        		statusStr = cacheState.getLabel(this);
        	}
        	statusText.setText(statusStr);
        }
	}
	
	/**
	 * Download button enqueues cache download request
	 */
	private void startDownload() {
		// Uses the bound cache service directly, or else sends a DOWNLOAD intent with AUTOPLAY
		// false that starts the cache service.
		if (audioCacheService != null) {
	        audioCacheService.download(getCurrentUri(), false);			            			        	
	    } else {
		    Intent svc = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD",
	                     null, getApplicationContext(), AudioCacheService.class);
	        svc.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentUri());
	        svc.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", false);
		    startService(svc);
		}
	}
	
	/**
	 * Context menu download button enqueues cache download request and starts playing
	 */
	private void enqueueAndPlay() {
        if (playlist != null) {
        	AudioItem item = playlist.getItem(currentTrackIndex);
        	if (item != null) {
				// Unlike startDownload, this asks for auto-play and passes a play pending intent
				// with a fresh request code, both on the direct call and in the fallback intent.
				int pendingIntentId = RequestCodes.next();
				// Create pending intent for notification
				PendingIntent intent = Podcast34608.createPlayPendingIntent(this, 
						playlist, currentTrackIndex, item.title, pendingIntentId); 
				if (audioCacheService != null) {
	                audioCacheService.startDownload(getCurrentUri(), false, true, intent);
				} else {
                    Intent svc = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentUri());
                    svc.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY", true);
                    svc.putExtra("com.mivorio.dev711371.app852507.extra.AUTOPLAY_INTENT", intent);
                    startService(svc);
				}
        	}
        }
	}
	
	/**
	 * Cancel button cancels currently active download.
	 */
	private void cancelDownload() {
        // Without a bound cache service nothing is cancelled.
        if (audioCacheService != null) {
            audioCacheService.cancelDownload(getCurrentUri());
        }
	}

	/**
	 * Delete cached file of the shown track.
	 */
	private void deleteCache() {
		// Deletes through the bound service, or else through a DELETE intent that starts the cache
		// service.
		if (audioCacheService != null) {
	        audioCacheService.deleteCache(getCurrentUri());
		} else {
		    Intent svc = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    svc.putExtra("com.mivorio.dev711371.app852507.extra.FROM_URI", getCurrentUri());
		    startService(svc);
		}
    }
	
	private void startAudioService(Intent svc) {
		// startService keeps the service running after this screen unbinds; binding follows only
		// if not yet bound, while an existing binding refreshes the seek bar at once.
		startService(svc);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
 	}
	
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
		// Skips ids already present, so several branches of onCreateContextMenu can add the same
		// entry without duplicates.
		MenuItem existing = menu.findItem(itemId);
		if (existing == null) {
			menu.add(0, itemId, 0, stringResId);	
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Activate option menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are captured on each menu creation, so later visibility changes reach the menu
		// currently shown.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);		

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// The share item is promoted to an always-shown action with an icon, or removed when
		// sharing is off.
		if (showShareItem) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Handle option menu item selection.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        // Cases that return handle everything themselves; share and preferences break out to start
        // the prepared intent at the end.
        switch (item.getItemId()) {
        case R.id.stop:
        	// Streaming playback active?
            boolean playing = isPlayingPlaylist();
            
            // Stop is sent whenever the service holds this playlist, even if it is on another
            // track.
            if (playing) {
                intent = new Intent("com.mivorio.dev711371.app852507.audio.action.STOP",
                        null, getApplicationContext(), AudioService.class);
        	    startService(intent);
            }
            return true;
            
        case R.id.share:
	        // Builds "title (artist, album, date) uri", dropping empty parts and leaving out a
	        // date DateParser cannot read; for title T, artist A, no album and a readable date the
	        // text is "T (A, short date) uri".
	        String subject = getTitle().toString();
            if (playlist != null) {
            	String shareText = "";
            	AudioItem audioItem = playlist.getItem(currentTrackIndex);
            	if (audioItem != null) {
        	        String title = audioItem.title;
        	        String artist = audioItem.artist;
        	        String album = audioItem.album;
        	        String date = audioItem.pubDate;
    				boolean showAuthor = (artist != null && artist.length() > 0);
    				boolean showAlbum = (album != null && album.length() > 0);
    				boolean showDate = (date != null && date.length() > 0);
    				if (showAuthor || showAlbum || showDate) {
	        	        String extraInfo = title + " (";
	        	        if (showAuthor) {
	        	        	extraInfo += artist;
	        	        	if (showAlbum) {
	        	        		extraInfo += ", " + album;
	        	        	}
	        	        	if (showDate) {
	        	                Date d = DateParser.parse(date);
	        	                if (d != null) {
	            	        	    extraInfo += ", " + DateUtils.formatDateTime(this, 
	            	                   d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	        	                }
	        	        	}
	        	        } else if (showAlbum) {
	        	        	extraInfo += album;
        	        		if (showDate) {
        	                    Date d = DateParser.parse(date);
        	                    if (d != null) {
                	        	    extraInfo += ", " + DateUtils.formatDateTime(this, 
                	                   d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
        	                    }
        	        		}
	        	        } else if (showDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                    	        extraInfo +=  DateUtils.formatDateTime(this, 
                    	               d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
	        	        }
	        	        extraInfo += ")";
	        	        title = extraInfo;
    				}

    				shareText = title + " " + audioItem.uri;
            	}
            	// The subject stays the activity title only when there is no playlist; with a
            	// playlist it becomes the built text.
            	subject = shareText;
            }
	        intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        // The subject is wrapped in the listening_to text before the share intent is started.
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
    		break;
        case R.id.goto_current_track:
                if (playlist != null) {
                	// Jumps to the playlist's current index; -1 means none and shows a toast
                	// instead.
                	int trackIndex = playlist.getCurrentIndex();
                	if (trackIndex != -1) {
                		showTrack(trackIndex);
                		return true;
                	}
                	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
                return true;
            case R.id.download:
            	startDownload();
            	return true;
            case R.id.cancel_download:
            	cancelDownload();
            	return true;
            case R.id.preferences:
	            intent = new Intent(this, PodcastPreferences.class);
	            break;
            case R.id.rewind:
	        	// Streaming playback active?
	            playing = (audioService != null &&
	        			playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	            
	            // Rewind seeks the service's track even when another one is shown and clears the
	            // cached progress of the playlist's current item; the seek bar follows only if the
	            // service is on the shown track.
	            if (playing) {
					audioService.seekTo(0);
		        	if (audioCacheService != null && playlist != null) {
				        AudioItem currentItem = playlist.getCurrentItem();
				        if (currentItem != null) {
				        	audioCacheService.setProgress(currentItem.uri, 0);
				        }
		        	}
		            if (getSeekBar() != null) {
		            	// Update seekbar for active track
		            	playing = (audioService.trackIndex == currentTrackIndex);
		            	if (playing) {
		            		seekBar.setProgress(0);
		            		setCurrentTime("0:00");
		            	}
		            }
	            }
            	return true;
            
            case R.id.delete:
            	deleteCache();
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }
		startActivity(intent);
        return true;
	}	
	
	/**
	 * Show the shown or requested track, bind services and register broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();
        if (playlist == null) {
        	// The playlist comes from Podcast34608_PlaylistManager when none is held yet.
        	playlist = Podcast34608_PlaylistManager.getPlaylist();
        }
        
        if (playlist != null) {
        	// Show the last shown track or the one requested by the intent
            if (currentTrackIndex != -1) {
                // A track already shown is redisplayed; otherwise the intent's TRACK_INDEX chooses
                // one, and -1 shows nothing.
                showTrack(currentTrackIndex);
            } else {
	            Intent intent = getIntent();
	            if (intent != null) {
	                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	                if (trackIndex != -1) {
		                showTrack(trackIndex);
	                }
	            }
            }
        }

        // The play mode is reread on every start so preference changes apply on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // Binding with BIND_AUTO_CREATE creates the service if needed, but unlike startService
            // does not keep it running after unbind.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.audio.action.START", null, getApplicationContext(), AudioService.class);
		    intent.putExtra("com.mivorio.dev711371.app852507.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            // The cache service is both started and bound with BIND_IMPORTANT; when already bound
            // only the cache files are selected and preloaded again.
            audioCacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev711371.app852507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.preloadCache("Podcast34608_cache.dat");
        }

        // Receivers are created once per start and cleared in onStop, so the null checks prevent
        // double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev711371.app852507.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev711371.app852507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev711371.app852507.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev711371.app852507.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                	fileDownloaderReceiver, downloaderFilter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev711371.app852507.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                	audioCacheServiceReceiver, cacheFilter);
            }
        }
        
        // Draws the seek bar from cached state now, since service connection callbacks arrive
        // later on the main thread.
        updateSeekBar();
	}
	
	/**
	 * Send cache save request and release audio cache service   
	 */
	@Override
	public void onStop() {
		super.onStop();
        // The cache save request is made before the cache service field is cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also covers a bind still pending, which the binding flags record.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        
        if (audioServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
        	localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         	fileDownloaderReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         	audioCacheServiceReceiver = null;
        }

        // To avoid leaks
        statusText = null;
        // Clearing the seek bar also stops positionUpdater, which checks this field before each
        // update.
        seekBar = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void showTrack(int trackIndex) {
		// No playlist or no item at the index leaves the display unchanged.
		if (playlist == null) {
			return;
		}
	    AudioItem currentItem = playlist.getItem(trackIndex);
	    if (currentItem == null) {
	    	return;
	    }
    	// currentTrackIndex changes before any helper runs, so each one below works on the new
    	// track.
    	currentTrackIndex = trackIndex;
	    String trackTitle = currentItem.title;
	    String trackDescription = currentItem.description;
	    String trackDate = "";
		if (currentItem.pubDate != null && currentItem.pubDate.length() > 0) {
            Date d = DateParser.parse(currentItem.pubDate);
            Date now = new Date();
            // Dates are shown relative to now with one-minute resolution; an unreadable date is
            // shown as given.
            if (d != null) {
            	// Dates are shown relative to now with one-minute resolution. An unparseable date is
            	// shown as given.
            	trackDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 
            		DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
            	trackDate = currentItem.pubDate;
            }
        }
	        	
	    TextView titleTextView = (TextView) findViewById(R.id.title_text);
	    if (titleTextView != null) {
	    	titleTextView.setText(trackTitle);
	    }
	    
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		// Shows a 1-based position: index 0 of a 5-item playlist reads 1 of 5.
		if (currentTrackIndex != -1 && playlist != null) {
			String trackText = Podcast34608_Episode.this.getString(R.string.x_of_y,
				currentTrackIndex + 1, playlist.size());
			if(trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else if(trackTextView != null) {
			trackTextView.setVisibility(View.GONE);
		}
	    
		TextView trackDateTextView = (TextView) findViewById(R.id.date_text);
		// An empty date hides the date label.
		if (trackDate != null && trackDate.length() > 0) {
			if(trackDateTextView != null) {
				trackDateTextView.setText(trackDate);
				trackDateTextView.setVisibility(View.VISIBLE);
			}
		} else if(trackDateTextView != null) {
			trackDateTextView.setVisibility(View.GONE);
		}

		TextView trackDescriptionTextView = (TextView) findViewById(R.id.description_text);
		if(trackDescriptionTextView != null) {
			// A null description shows the no_description text.
			trackDescriptionTextView.setText(trackDescription != null ? trackDescription :
				getString(R.string.no_description));
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artist = (TextView) findViewById(R.id.artist_text);
		String artistName = "";
		boolean hasArtistName = (artistName.length() > 0);
		if(hasArtistName) {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if(artist != null) {
				artist.setText(artistName);
				artist.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if(artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if(artist != null) {
				artist.setVisibility(View.GONE);
			}
		}
		
    	// The download bar stays only while the new track is being downloaded.
    	updateCacheStatus(currentItem.uri);
        if (getCacheState(currentItem.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The cached position of the new track replaces the old track's position when one is
        // stored.
        restoreCachedProgress(currentItem.uri);
        // AudioItem.duration is in seconds, so the bar max is scaled to milliseconds: 90 seconds
        // gives a max of 90000, matching service positions.
        if (currentItem.duration > 0) {
        	setTotalTime(FormatUtils.formatSeconds(currentItem.duration));
        	if (getSeekBar() != null) {
        		seekBar.setMax(currentItem.duration * 1000);
        	}
        }
        updateTrackMenuItem();
        updateMenuItems();
        // Controls and status then follow the service's current state.
        syncWithService();
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppActivities.getActivityName(this, activityId)).append(")");
	}
	
    private CacheState getCacheState(String file) {
    	// Returns NONE when the cache service is unbound.
    	CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
        	cacheState = audioCacheService.getStatus(file);
        }
        return cacheState;
    }
	
	/**
	 * Show go to current track button if current track and displayed track differ.
	 */
	private void updateTrackMenuItem() {
		if (this.goToCurrentTrackItem != null) {
			boolean wasVisible = this.goToCurrentTrackItem.isVisible();
	        // Visible only when the service holds this playlist, a track is shown and the
	        // playlist's current index differs from it.
	        boolean visible = (this.audioService != null && this.currentTrackIndex != -1 &&
	        		this.isPlayingPlaylist() && !this.isCurrentTrack());
			if (wasVisible != visible) {
				this.goToCurrentTrackItem.setVisible(visible);
	            supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Adjust menu item visibility and download status (if service is bound).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility is recomputed from scratch on every menu preparation, unlike the change-only
		// updates in updateMenuItems and updateTrackMenuItem.
		if (goToCurrentTrackItem != null) {
			// Disable if service not running or same track.
			if (this.playlist != null && this.audioService != null) {
	        	boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	        	int currentTrack = this.playlist.getCurrentIndex();
	        	goToCurrentTrackItem.setVisible(playing && currentTrack != -1 && currentTrack != this.currentTrackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		
		// Here the cancel item also shows for QUEUED files, through isQueuedOrDownloading.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
	        String fromUri = getCurrentUri();
	        AudioItem enclosure = playlist.getItem(currentTrackIndex);
	        boolean show = (enclosure != null && enclosure.isRemote() && !audioCacheService.hasCachedFile(fromUri));
	        if (downloadItem != null) {
	        	downloadItem.setVisible(show && isDownloadable(fromUri));
	        }
	        if (cancelDownloadItem != null) {
	        	cancelDownloadItem.setVisible(show && isQueuedOrDownloading(fromUri));
	        }
	        if (deleteItem != null) {
	        	deleteItem.setVisible(enclosure != null && enclosure.isRemote() && audioCacheService.hasCachedFile(this.getCurrentUri()));
	        }
		} else {
			// Hide download-related menu items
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
	protected String getActivityTitleForAnalytics() {
		return Podcast34608_Episode.this.getString(R.string.Podcast34608_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int primaryTextColor) {
		// -1 means no vibrant color: the panels keep their background, but the text tint is still
		// applied.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
            LinearLayout controlsPanel  = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
			LinearLayout header  = (LinearLayout) findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		// A primaryTextColor of -1 makes applyToolbarColor fall back to the theme color.
		applyToolbarColor(primaryTextColor);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// The stored intent is replaced so later getIntent calls see it; the shared playlist
			// is reloaded if present, and a missing TRACK_INDEX keeps the shown track.
			setIntent(intent);
			Playlist newPlaylist = Podcast34608_PlaylistManager.getPlaylist();
			if (newPlaylist != null){
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
                showTrack(trackIndex);
			}
		}
	}
	
	/**
	 * Scan if service is active and update controls accordingly.
	 */
	private void syncWithService() {
		// Mirrors the STATE_CHANGED handling but reads the service directly without checking its
		// playlist, so the controls follow whatever it is playing.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayControls(playing);
        	CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
			PlaybackState playbackState = audioService.getPlaybackState(); 
			if (playbackState == PlaybackState.Playing) {	
			    updateSeekBar();
			    startBlink();
	            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
		    } else if (playbackState == PlaybackState.Paused) {
			    stopBlink();
	            cacheState = CacheItem.CacheState.PAUSED;
		    } else if (playbackState == PlaybackState.Stopped) {
	            resetProgress();
			    startBlink();
        		cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
		    } else if (playbackState == PlaybackState.Preparing) {
		    	startBlink();
				if (playlist != null) {
			        AudioItem item = playlist.getItem(currentTrackIndex);
			        if (item != null) {
			        	if (item.isRemote()) {
				        	// Show buffering status while streaming an uncached file
				        	if (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
					        }
		        		}
			        }
				}
				// Preparing returns before showCacheStatus so the buffering text stays.
				return;
		    } else {
		    	return;
		    }
	        showCacheStatus(cacheState);
		}
	}
	
	/**
	 * Drops the message when the layout has no status text.
	 */
	private void setStatusMessage(String message) {
	    if (statusText == null) {
	        statusText = (TextView)findViewById(R.id.status_text);
	        if (statusText == null) {
	        	return;
	        }
	    }
	    statusText.setText(message);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		// Without the cache service or playlist only the header is set.
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService == null || playlist == null) {
			return;
		}
		
		AudioItem item = playlist.getItem(currentTrackIndex);
		// Local, missing or cached tracks get play, pause and stop; uncached remote tracks get
		// download, cancel, stream, pause and stop; rewind and delete may be added in both cases.
		if (item == null || !item.isRemote() || audioCacheService.hasCachedFile(this.getCurrentUri())) {
			// Add play option if the shown track is not playing
			if (audioService == null) {
				// With no service isCurrentTrackPlaying is false, so play is always offered.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		} else {
			if (downloadEnabled && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(this.getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
        	CacheItem.CacheState cacheState = audioCacheService.getStatus(getCurrentUri());
         	// Stream is offered only when the file is not already streaming, downloading,
         	// downloaded, playing or paused.
         	boolean playing = (cacheState == CacheState.STREAMING || cacheState == CacheState.DOWNLOADING ||
        		cacheState == CacheState.DOWNLOADED || 
        		cacheState == CacheState.PLAYING || cacheState == CacheState.PAUSED);
            if (!playing) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind needs a nonzero seek bar position; the field can be null after onStop until the
		// bar is looked up again.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete is offered whenever the shown file has a cached copy.
		if (audioCacheService.hasCachedFile(this.getCurrentUri())) {
	   		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		
		// Ids match onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 14 stream,
		// 15 play in the default mode, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch (item.getItemId()) {
	    	case 11:
	        	enqueueAndPlay();
	    		getActivityTitleForAnalytics();
	    		return true;
	    	case 12:
	        	startDownload();
	    		return true;
	    	case 13: 
	        	cancelDownload();
	    		return true;
	    	case 14:
	    		// Stream forces STREAM mode regardless of the preference.
	    		startPlayback(PlayMode.STREAM);
	    		getActivityTitleForAnalytics();
	    		return true;
	    	case 15:
	    		startPlayback(this.playbackMode);
	    		getActivityTitleForAnalytics();
	    		return true;
    		case 16:
   		        if (isCurrentTrackPlaying()) {
                    pausePlayback();
   		        }
   		        return true;
   			case 17:
	        	// Streaming playback active?
	            boolean playing = isPlayingPlaylist();
	            
	            if (playing) {
	                intent = new Intent("com.mivorio.dev711371.app852507.audio.action.STOP",
	                        null, getApplicationContext(), AudioService.class);
	        	    startService(intent);
	            }
	            return true;
	    	case 18:
        	    // Streaming playback active?
	            playing = isPlayingPlaylist();
	            
	            // Same rewind as the options menu: the service's track goes to 0 and the bar
	            // follows only when the shown track is the service's.
	            if (playing) {
					audioService.seekTo(0);
		        	if (audioCacheService != null && playlist != null) {
				        AudioItem currentItem = playlist.getCurrentItem();
				        if (currentItem != null) {
				        	audioCacheService.setProgress(currentItem.uri, 0);
				        }
		        	}
		            if (getSeekBar() != null) {
		            	// Update seekbar for active track
		            	playing = isCurrentTrackPlaying();
		            	if (playing) {
		            		seekBar.setProgress(0);
		            		setCurrentTime("0:00");
		            	}
		            }
	            }
        		return true;
	    	case 19:
	    		deleteCache();
	    		return true;
	   		default:
	        	return super.onContextItemSelected(item);
		}    	
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under "Track" and read back in onCreate.
		savedInstanceState.putInt("Track", currentTrackIndex);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout once the delayed load fires.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast34608_activity_title);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation returns no view the stub is hidden.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (this.playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
       		// Play, pause and the buttons area open the context menu on long press.
       		registerForContextMenu(playButton);
		}
		if (this.pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

        if (activityId == -1) {
	        // The activity id is looked up only once per instance.
	        activityId = AppActivities.getActivityId(this, "com.mivorio.dev711371.app852507.Podcast34608");
        }

        // If activity created and saved state exist, restore current track
        if (savedInstanceState != null) {
			// A saved index is shown here only if the playlist is already set, which it is not in
			// a new instance; onStart then shows it from currentTrackIndex.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				}
			}
        }
        
        // Show track if not done
        if (playlist != null && currentTrackIndex == -1) {
            // This branch needs a playlist, so in a new instance it is skipped and onStart reads
            // TRACK_INDEX instead.
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    			playlist = Podcast34608_PlaylistManager.getPlaylist();
                showTrack(trackIndex);
            }
        }
        
		// Attach content ad layout
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 applies the theme's toolbar text color until onToolbarSwatchReady supplies a swatch
		// color.
		applyToolbarColor(-1);
	}
        
    /**
     * Created with the instance and swapped onto the buttons area by updatePlayControls.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();	        
    
	// Current playback position
	private TextView timeCurrent;
	
	// Download progress
	private ProgressBar downloadProgress;
	
	// Total playback time
	private TextView timeTotal;
	
	// Status text field
	private TextView statusText;

	// Play button
	private ImageButton playButton;

	// Pause button
	private ImageButton pauseButton;

    // Play/pause controls
    private View buttonsView;
}
