/*
 * Drives AudioService, Playlist and the two playlist manager services through intents under
 * Robolectric, then polls with driver.runUntil until a collected broadcast or a service state
 * shows the result. Every broadcast action the tests read back is handed to ServiceDriver in
 * setUp. The managers answer LOAD, EXPAND and SAVE with their own broadcasts. AudioService can
 * also be given a PendingIntent that makes a manager load or expand a playlist before the
 * requested track plays. Manager and cache registries are static, so each test sets the playlist
 * or cache it relies on.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefixes for the action and extra names built below. They must match the services' strings
     * exactly, or the lookups in driver.broadcasts find nothing.
     */
    private static final String AUDIO = "com.mivorio.dev711371.app852507.broadcast.";
    private static final String ACTION = "com.mivorio.dev711371.app852507.audio.action.";
    private static final String EXTRA = "com.mivorio.dev711371.app852507.extra.";
    private static final String MANAGER_EXTRA = "com.mivorio.dev711371.app852507.PlaylistManager.extra.";
    private static final String MANAGER_34608 = "com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.";
    private static final String MANAGER_34609 = "com.mivorio.dev711371.app852507.Podcast34609.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;

    @Before
    public void setUp() throws Exception {
        // Four audio actions plus five for each of the two managers, 4 + 2 × 5 = 14 actions in
        // all; a broadcast left out here can never be found by lastState or driver.broadcast.
        List<String> actions = new ArrayList<>(Arrays.asList(
                AUDIO + "STATE_CHANGED", AUDIO + "POSITION_CHANGED", AUDIO + "TRACK_CHANGED", AUDIO + "ERROR"));
        for (String manager : new String[] {MANAGER_34608, MANAGER_34609}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(manager + "broadcast." + name);
            }
        }
        // The remote episode URIs point at the host this serves; one test stops it through
        // driver.host to make expansion fail.
        driver = new ServiceDriver(actions.toArray(new String[0])).servingPodcastHost();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, including failed ones, so one test's services are
        // destroyed before the next begins.
        driver.destroyAll();
    }

    private AudioService bindAudioService() {
        AudioService service = driver.get(AudioService.class);
        // Goes through onBind with the START action and the binder's serviceReference, so the
        // binding path is exercised; the cast assumes onBind returns a ServiceBinder.
        return (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(ACTION + "START"))).serviceReference.get();
    }

    /**
     * The Podcast34609 playlist built from its resource arrays, with Podcast34609_Episode named as
     * its item class; track 0 is the bundled intro and track 1 is remote.
     */
    private Playlist podcast34609Playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast34609/podcast_playlist_2";
        builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34609_Episode";
        return builder.fromResources(app, R.array.Podcast34609_track_files, R.array.Podcast34609_track_titles,
                R.array.Podcast34609_track_descriptions, R.array.Podcast34609_track_types).build();
    }

    /**
     * Scans every collected broadcast and keeps the latest STATE_CHANGED one; it returns null
     * until one arrives, which runUntilState checks before reading the extra.
     */
    private Intent lastState() {
        Intent last = null;
        for (Intent intent : driver.broadcasts) {
            if ((AUDIO + "STATE_CHANGED").equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * An explicit intent to AudioService; the PLAYER_TYPE of 2 is read back from the state
     * broadcast in the first test.
     */
    private Intent play(int trackIndex) {
        return new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex)
                .putExtra(EXTRA + "PLAYER_TYPE", 2);
    }

    /**
     * The state extra is a string, so it is compared with the enum's name.
     */
    private void runUntilState(AudioService.PlaybackState state) {
        driver.runUntil(() -> lastState() != null && state.name().equals(lastState().getStringExtra(EXTRA + "STATE")));
    }

    @Test
    public void playsAndMovesOnAtATracksEndAndOnNext() {
        AudioService audio = bindAudioService();
        audio.setPlaylist(podcast34609Playlist());
        // Registering this map under the service's cache file name lets the test read the mark the
        // service sets for each URI.
        AudioCacheMap marks = new AudioCacheMap(1024, null);
        AudioCacheService.registerCache("audio_cache.dat", marks);

        app.startService(play(0).putExtra(EXTRA + "TITLE", "Download and play"));
        runUntilState(AudioService.PlaybackState.Playing);
        AudioItem playing = lastState().getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals("intro.wav", playing.uri);
        assertEquals(2, lastState().getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        // Moving the clock past one second lets a position broadcast go out for the playing file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent position = driver.broadcast(AUDIO + "POSITION_CHANGED");
        assertEquals("intro.wav", position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 0);

        // The asset comes to its end: play goes on with the remote episode.
        driver.broadcasts.clear();
        // Broadcasts were cleared first, so the TRACK_CHANGED read next comes from this switch;
        // 1.1 s plus 2.1 s gives 3.2 s of clock since play began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        driver.runUntil(() -> audio.trackIndex == 1 && audio.isPlaying());
        assertEquals(1, driver.broadcast(AUDIO + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(audio.isStreaming());
        // When the service moves on, the finished local file is marked STOPPED and the remote item
        // it moved to is marked STREAMING.
        assertEquals(CacheItem.CacheState.STOPPED, marks.getStatus("intro.wav"));
        assertEquals(CacheItem.CacheState.STREAMING, marks.getStatus(audio.getCurrentItem().uri));
        assertEquals(app.getString(R.string.Podcast34609_activity_title),
                shadowOf(audio).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Next on the last of the two tracks comes back to index 0, whereas a natural end there
        // stops play (see PlaylistTest).
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        driver.runUntil(() -> audio.trackIndex == 0 && audio.isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReported() {
        AudioService audio = bindAudioService();
        Playlist playlist = podcast34609Playlist();
        // With the folder pointing where no files exist, the first track cannot be opened. The
        // error names its title through error_unable_to_play, and the service ends Stopped.
        playlist.folder = "Podcast34609/missing";
        audio.setPlaylist(playlist);

        app.startService(play(0));
        driver.runUntil(() -> driver.broadcast(AUDIO + "ERROR") != null);
        assertEquals(app.getString(R.string.error_unable_to_play, "Studio intro"),
                driver.broadcast(AUDIO + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    /**
     * Broadcasts are cleared first, so the first one collected is the manager's answer. The prefix
     * picks which manager class gets the LOAD; maxAge is in milliseconds.
     */
    private Intent managerResult(String manager, String file, long maxAge) {
        driver.broadcasts.clear();
        app.startService(new Intent(manager + "action.LOAD").setClassName(app, manager.startsWith(MANAGER_34608)
                ? Podcast34608_PlaylistManager.class.getName() : Podcast34609_PlaylistManager.class.getName())
                .putExtra(MANAGER_EXTRA + "FILENAME", file).putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge));
        driver.runUntil(() -> !driver.broadcasts.isEmpty());
        return driver.broadcasts.get(0);
    }

    /**
     * Stores the bundled feed as the pending playlist, then asks the Podcast34608 manager to
     * expand it from the resource arrays and save the result under the file name afterwards.
     */
    private void expand34608() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast34608/podcast_playlist_0";
        Podcast34608_PlaylistManager.setPendingPlaylist(builder.build());
        app.startService(new Intent(MANAGER_34608 + "action.EXPAND", null, app, Podcast34608_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast34608_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast34608_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast34608_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast34608_track_types)
                .putExtra(MANAGER_EXTRA + "FILENAME", "Podcast34608_playlist.json")
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void theManagersExpandSaveAndLoadAndReportWhatFails() throws Exception {
        // Before any save, LOAD answers with PLAYLIST_NOT_LOADED and a NOT_FOUND status; 86400000
        // ms is one day.
        assertEquals("NOT_FOUND", managerResult(MANAGER_34608, "Podcast34608_playlist.json", 86400000L)
                .getStringExtra(MANAGER_EXTRA + "STATUS"));
        assertEquals(MANAGER_34608 + "broadcast.PLAYLIST_NOT_LOADED", driver.broadcasts.get(0).getAction());

        driver.broadcasts.clear();
        expand34608();
        // The test waits for SAVED and then finds EXPANDED as well, so both broadcasts were sent
        // by one EXPAND.
        driver.runUntil(() -> driver.broadcast(MANAGER_34608 + "broadcast.PLAYLIST_SAVED") != null);
        assertNotNull(driver.broadcast(MANAGER_34608 + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, Podcast34608_PlaylistManager.getStatus(app));
        assertEquals(2, Podcast34608_PlaylistManager.getPlaylist().size());

        // With no pending playlist, the next LOAD has to read the file just saved.
        Podcast34608_PlaylistManager.setPendingPlaylist(null);
        assertEquals(MANAGER_34608 + "broadcast.PLAYLIST_LOADED", managerResult(MANAGER_34608, "Podcast34608_playlist.json", 86400000L).getAction());
        // Item 0 keeps the URI, publication date and duration it had after expansion, so these
        // fields survive a save and a load.
        AudioItem loaded = Podcast34608_PlaylistManager.getPlaylist().getItem(0);
        assertEquals("http://localhost:47311/episode2.wav", loaded.uri);
        assertEquals("Tue, 08 Dec 2026 10:00:00 +0000", loaded.pubDate);
        assertEquals(2, loaded.duration);
        // The 5 ms pause makes the file older than the 1 ms max age, so LOAD reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", managerResult(MANAGER_34608, "Podcast34608_playlist.json", 1L).getStringExtra(MANAGER_EXTRA + "STATUS"));

        // With the host stopped, expansion fails with ERROR_EXPANDING and the manager reports
        // nothing loaded.
        driver.host.stop(0);
        driver.broadcasts.clear();
        expand34608();
        driver.runUntil(() -> driver.broadcast(MANAGER_34608 + "broadcast.ERROR") != null);
        assertEquals("ERROR_EXPANDING", driver.broadcast(MANAGER_34608 + "broadcast.ERROR").getStringExtra(MANAGER_EXTRA + "STATUS"));
        assertFalse(Podcast34608_PlaylistManager.isLoaded(app));

        Podcast34609_PlaylistManager.setCurrentPlaylist(podcast34609Playlist());
        app.startService(new Intent(Podcast34609_PlaylistManager.ACTION_SAVE, null, app, Podcast34609_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", "Podcast34609_playlist.json"));
        driver.runUntil(() -> driver.broadcast(Podcast34609_PlaylistManager.ACTION_PLAYLIST_SAVED) != null);
        // A max age of 0 still gives LOADED and a FRESH status, so 0 is not treated as already
        // expired.
        assertEquals(Podcast34609_PlaylistManager.ACTION_PLAYLIST_LOADED, managerResult(MANAGER_34609, "Podcast34609_playlist.json", 0L).getAction());
        assertEquals(PlaylistStatus.FRESH, Podcast34609_PlaylistManager.getStatus(app));
    }

    @Test
    public void aPlayForAPlaylistNotHeldPlaysOnceItsManagerLoadedIt() throws Exception {
        // Saves a Podcast34608 playlist to the manager's file, while the service is left holding
        // the Podcast34609 one.
        Playlist saved = new Playlist.PlaylistExpander("Podcast34608/podcast_playlist_0", "Podcast34608").setTracks(
                app.getResources().getStringArray(R.array.Podcast34608_track_files),
                app.getResources().getStringArray(R.array.Podcast34608_track_titles),
                app.getResources().getStringArray(R.array.Podcast34608_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast34608_track_types)).build();
        new Playlist.PlaylistLoader(saved).save(app, "Podcast34608_playlist.json");
        AudioService audio = bindAudioService();
        audio.setPlaylist(podcast34609Playlist());

        // The playlist id does not match the one the service holds, so playing track 1 depends on
        // the attached PendingIntent (request code 7) making the manager load the file first.
        app.startService(play(1).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Podcast34608_PlaylistManager.getFileIntent(app, "Podcast34608_playlist.json"), 0)));
        runUntilState(AudioService.PlaybackState.Playing);

        // Once loaded, the service has switched to the saved playlist and plays its second item.
        assertEquals(saved.id, audio.getPlaylist().id);
        assertEquals("http://localhost:47311/episode1.wav", audio.getCurrentItem().uri);
    }

    @Test
    public void aPlayForAPlaylistWithNoSavedFilePlaysOnceItsManagerExpandedIt() {
        AudioService audio = bindAudioService();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast34609/podcast_playlist_2";
        Playlist shell = builder.build();
        // There is no saved file for this playlist, so the load intent ends in PLAYLIST_NOT_LOADED
        // and nothing plays yet.
        app.startService(play(1).putExtra(EXTRA + "PLAYLIST_ID", shell.id).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 7, Podcast34609_PlaylistManager.createLoadIntent(app, "Podcast34609_playlist.json"), 0)));
        driver.runUntil(() -> driver.broadcast(MANAGER_34609 + "broadcast.PLAYLIST_NOT_LOADED") != null);

        // As the page does when its playlist did not load.
        Podcast34609_PlaylistManager.setCurrentPlaylist(shell);
        app.startService(new Intent(Podcast34609_PlaylistManager.ACTION_EXPAND, null, app, Podcast34609_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Podcast34609_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Podcast34609_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast34609_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast34609_track_types));
        driver.runUntil(() -> driver.broadcast(MANAGER_34609 + "broadcast.PLAYLIST_EXPANDED") != null);
        // Expansion alone hands the service a playlist, and the pending play of track 1 then
        // starts.
        assertNotNull(audio.getPlaylist());
        runUntilState(AudioService.PlaybackState.Playing);
        assertEquals("http://localhost:47311/remote-episode.wav", audio.getCurrentItem().uri);
    }
}
