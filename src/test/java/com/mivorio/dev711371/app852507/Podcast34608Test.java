/*
 * Runs the Podcast34608 page and its episode screen against real services under Robolectric.
 * Opening the page makes its manager expand and save the feed from the served host, which fills
 * the RecyclerView with two episodes. Each test then acts through views, menus and context menu
 * items. It waits with runUntil until AudioService or AudioCacheService reaches the expected
 * state, or until one of the broadcasts listed in setUp arrives.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Podcast34608Test {
    private static final String MANAGER = "com.mivorio.dev711371.app852507.Podcast34608.PlaylistManager.broadcast.";
    private static final String CACHE = "com.mivorio.dev711371.app852507.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;

    @Before
    public void setUp() throws Exception {
        // Clears the static cache map and pending playlist a previous test may have left, so each
        // page expands its feed anew.
        AudioCacheService.registerCache("audio_cache.dat", null);
        Podcast34608_PlaylistManager.setPendingPlaylist(null);
        // Only these three actions are collected, which is why opening the page yields exactly one
        // broadcast.
        driver = new ServiceDriver(MANAGER + "PLAYLIST_EXPANDED", CACHE + "DOWNLOADED", CACHE + "DELETED").bindable()
                .servingPodcastHost();
    }

    @After
    public void tearDown() {
        driver.destroyAll();
    }

    /** The page, once its feed is expanded and saved. */
    private Podcast34608 openPage() {
        Podcast34608 page = ServiceDriver.openPage(Podcast34608.class).get();
        RecyclerView episodes = page.findViewById(R.id.recycler);
        // Waits both for the two rows and for SAVED, so every test starts from a feed that is
        // expanded and written to its file.
        driver.runUntil(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 2
                && Podcast34608_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        return page;
    }

    private Podcast34608_Episode openEpisode(Podcast34608 page, int position) {
        return driver.openEpisode(page, position, Podcast34608_Episode.class);
    }

    private AudioService audio() {
        return driver.get(AudioService.class);
    }

    @Test
    public void thePageListsTheFeedsEpisodesAndRefreshExpandsItAgain() {
        Podcast34608 page = openPage();
        RecyclerView episodes = page.findViewById(R.id.recycler);
        EpisodeAdapter adapter = (EpisodeAdapter) episodes.getAdapter();
        // The second episode is in row 0 and the first is in row 1; tests choose episodes by these
        // positions.
        assertEquals("Episode 2: Second steps", adapter.getItem(0).title);
        assertEquals("http://localhost:47311/episode1.wav", adapter.getItem(1).uri);
        assertEquals(1, driver.broadcasts.size());

        // Refreshed while the second episode plays, the page and the service stay on its row.
        openEpisode(page, 1).findViewById(R.id.play).performClick();
        driver.runUntil(() -> audio().isPlaying());
        shadowOf(page).clickMenuItem(R.id.refresh);
        driver.runUntil(() -> driver.broadcasts.size() == 2 && Podcast34608_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        assertEquals(2, episodes.getAdapter().getItemCount());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
    }

    @Test
    public void theEpisodeScreenPlaysSeeksPausesAndStops() {
        Podcast34608 page = openPage();
        Podcast34608_Episode episode = openEpisode(page, 0);
        assertEquals("Episode 2: Second steps", ServiceDriver.text(episode, R.id.title_text));
        // The track text is 1-based: row 0 shows as 1 of 2.
        assertEquals("1 of 2", ServiceDriver.text(episode, R.id.track_text));
        assertTrue(ServiceDriver.text(episode, R.id.date_text).length() > 0);
        assertEquals("The second episode.", ServiceDriver.text(episode, R.id.description_text));

        episode.findViewById(R.id.play).performClick();
        driver.runUntil(() -> audio().isPlaying());
        driver.runUntil(() -> episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals("http://localhost:47311/episode2.wav", audio().getCurrentItem().uri);
        // 1.1 s of clock must show as 0:01 on both the episode screen and the page, so both follow
        // the service's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        driver.runUntil(() -> "0:01".equals(ServiceDriver.text(episode, R.id.time_current)));
        driver.runUntil(() -> "0:01".equals(ServiceDriver.text(page, R.id.time_current)));

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // fromUser is true, so the change becomes a seek to 1500 ms; the looper is idled so the
        // seek runs before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, audio().getCurrentPosition());

        episode.findViewById(R.id.pause).performClick();
        driver.runUntil(() -> audio().isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        shadowOf(episode).clickMenuItem(R.id.stop);
        driver.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }

    @Test
    public void theContextMenuDownloadsDeletesAndPlaysAndShareSendsTheEpisode() {
        Podcast34608_Episode episode = openEpisode(openPage(), 1);
        String uri = "http://localhost:47311/episode1.wav";
        View buttons = episode.findViewById(R.id.buttons);
        RoboContextMenu menu = new RoboContextMenu(episode);
        episode.onCreateContextMenu(menu, buttons, null);
        // Item 12 ends in a DOWNLOADED broadcast and a file at the cache's path for the URI.
        episode.onContextItemSelected(menu.findItem(12));
        driver.runUntil(() -> driver.broadcast(CACHE + "DOWNLOADED") != null);
        AudioCacheService cache = driver.get(AudioCacheService.class);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());
        driver.runUntil(() -> ServiceDriver.text(episode, R.id.status_text).equals(CacheItem.CacheState.DOWNLOADED.getLabel(app)));

        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        menu = new RoboContextMenu(episode);
        episode.onCreateContextMenu(menu, buttons, null);
        // Once the episode is downloaded, item 12 is no longer offered, and item 19 removes the
        // cached file.
        assertNull(menu.findItem(12));
        episode.onContextItemSelected(menu.findItem(19));
        driver.runUntil(() -> driver.broadcast(CACHE + "DELETED") != null && !file.exists());

        menu = new RoboContextMenu(episode);
        episode.onCreateContextMenu(menu, buttons, null);
        // After the delete there is no cached copy, so item 14 plays by streaming.
        episode.onContextItemSelected(menu.findItem(14));
        driver.runUntil(() -> audio().isPlaying() && audio().isStreaming());

        shadowOf(episode).clickMenuItem(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The text is passed as the assertion message, so a failure shows the whole share text.
        assertTrue(text, text.startsWith("Listening to Episode 1: Welcome (Mivorio, ") && text.endsWith(uri));
    }

    @Test
    public void theOptionsMenusGoToTheCurrentTrackOpenPreferencesAndSetTheRepeatMode() {
        Podcast34608 page = openPage();
        Podcast34608_Episode episode = openEpisode(page, 0);
        episode.findViewById(R.id.play).performClick();
        driver.runUntil(() -> audio().isPlaying());
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // The new intent moves the screen to row 1 while row 0 plays, and goto_current_track
        // brings it back to show 1 of 2.
        episode.onNewIntent(new Intent(episode, Podcast34608_Episode.class).putExtra("TRACK_INDEX", 1));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        driver.runUntil(() -> "1 of 2".equals(ServiceDriver.text(episode, R.id.track_text)));

        shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        // The repeat button moves on from the mode in use.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void withDownloadFirstPlayDownloadsThenPlaysFromTheCache() {
        // commit writes the preference at once, before the page reads the default play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        Podcast34608_Episode episode = openEpisode(openPage(), 0);
        episode.findViewById(R.id.play).performClick();
        driver.runUntil(() -> driver.broadcast(CACHE + "DOWNLOADED") != null);
        driver.runUntil(() -> audio().isPlaying());
        // In DOWNLOAD mode, play waits for the download and then plays the cached file rather than
        // streaming.
        assertTrue(audio().isPlayingFromFile());
        assertNotNull(driver.get(AudioCacheService.class).getCachedPath("http://localhost:47311/episode2.wav"));
    }
}
