/*
 * Robolectric tests that open the podcast page Podcast34609 as a user would and drive it and its
 * episode screen through ServiceDriver, which delivers started service intents, records local
 * broadcasts and serves the remote episode from a local HTTP host. setUp builds a fresh driver for
 * every test, and tearDown destroys its services and stops the host. Each test opens the page from
 * the home screen and waits for the first episode to play. It then opens an episode by tapping its
 * row and works menus, buttons and the seek bar. Every asynchronous effect is awaited with
 * driver.runUntil, the only place started services receive their intents and the main looper is
 * idled between checks.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Podcast34609Test {
    /**
     * Prefix of the cache's broadcast actions; the tests append DOWNLOADED or DELETED to it.
     */
    private static final String CACHE = "com.mivorio.dev711371.app852507.AudioCache.broadcast.";
    /**
     * URI of the second episode, on the port PodcastHost.PORT that the driver's host listens on.
     */
    private static final String REMOTE = "http://localhost:47311/remote-episode.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceDriver driver;

    @Before
    public void setUp() throws Exception {
        // Runs before the driver is built, because bindable() creates AudioCacheService at once.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The driver records only these two cache actions, which the remote-episode test waits
        // for.
        driver = new ServiceDriver(CACHE + "DOWNLOADED", CACHE + "DELETED").bindable().servingPodcastHost();
    }

    @After
    public void tearDown() {
        // Also stops the HTTP host; if it stayed up, the next test's host could not bind port
        // 47311 again.
        driver.destroyAll();
    }

    /** The page, which plays its first episode on a first visit. */
    private Podcast34609 openPage() {
        Podcast34609 page = ServiceDriver.openPage(Podcast34609.class).get();
        // The page starts playback with a service intent, which only runUntil delivers, so the
        // page is returned only once AudioService reports playing.
        driver.runUntil(() -> audio().isPlaying());
        return page;
    }

    private Podcast34609_Episode openEpisode(Podcast34609 page, int position) {
        return driver.openEpisode(page, position, Podcast34609_Episode.class);
    }

    private AudioService audio() {
        // The same instance the screens bind, because the driver keeps one service per class.
        return driver.get(AudioService.class);
    }

    private void selectFromContextMenu(Podcast34609_Episode episode, int id) {
        // Builds the menu the episode screen registers on its buttons view and then chooses item
        // id, as a long press followed by a choice would.
        RoboContextMenu menu = new RoboContextMenu(episode);
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.buttons), null);
        episode.onContextItemSelected(menu.findItem(id));
    }

    @Test
    public void thePageListsItsEpisodesAndTheEpisodeScreenPlaysTheAsset() {
        Podcast34609 page = openPage();
        EpisodeAdapter adapter = (EpisodeAdapter) ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Studio intro", adapter.getItem(0).title);
        assertEquals(REMOTE, adapter.getItem(1).uri);
        // The first episode plays from a file, not from a stream over the network.
        assertTrue(audio().isPlayingFromFile());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        Podcast34609_Episode episode = openEpisode(page, 0);
        assertEquals("Studio intro", ServiceDriver.text(episode, R.id.title_text));
        assertEquals("1 of 2", ServiceDriver.text(episode, R.id.track_text));
        assertEquals("A short introduction that comes with the app.", ServiceDriver.text(episode, R.id.description_text));

        // Pausing and resuming go through the service, so each step waits for the new state and
        // for the play and pause buttons to swap.
        episode.findViewById(R.id.pause).performClick();
        driver.runUntil(() -> audio().isPaused() && episode.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        episode.findViewById(R.id.play).performClick();
        driver.runUntil(() -> audio().isPlaying() && episode.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(app), ServiceDriver.text(episode, R.id.status_text));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true to imitate a drag to 1200 ms; idling the
        // looper lets the seek reach the service and the label refresh, and 1.2 s shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, audio().getCurrentPosition());
        assertEquals("0:01", ServiceDriver.text(episode, R.id.time_current));

        // Once playback has stopped, the status text is empty.
        shadowOf(episode).clickMenuItem(R.id.stop);
        driver.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals("", ServiceDriver.text(episode, R.id.status_text));
    }

    @Test
    public void theRemoteEpisodeDownloadsPlaysFromTheCacheIsDeletedAndShared() {
        // Position 1 is the remote episode, which the track text shows as 2 of 2.
        Podcast34609_Episode episode = openEpisode(openPage(), 1);
        assertEquals("2 of 2", ServiceDriver.text(episode, R.id.track_text));
        // After item 12 the test expects the cache's DOWNLOADED broadcast and then a file on disk
        // at the cached path for REMOTE.
        selectFromContextMenu(episode, 12);
        driver.runUntil(() -> driver.broadcast(CACHE + "DOWNLOADED") != null);
        File file = new File(driver.get(AudioCacheService.class).getCachedPath(REMOTE));
        assertTrue(file.exists());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());

        // After item 15, REMOTE must play from a file, so the cached copy is used rather than the
        // stream.
        selectFromContextMenu(episode, 15);
        driver.runUntil(() -> audio().isPlaying() && REMOTE.equals(audio().getCurrentItem().uri));
        assertTrue(audio().isPlayingFromFile());

        // Playback is stopped with item 17 before item 19, and the wait needs both the DELETED
        // broadcast and the file being gone from disk.
        selectFromContextMenu(episode, 17);
        driver.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped);
        selectFromContextMenu(episode, 19);
        driver.runUntil(() -> driver.broadcast(CACHE + "DELETED") != null && !file.exists());
        assertFalse(driver.get(AudioCacheService.class).hasCachedFile(REMOTE));

        shadowOf(episode).clickMenuItem(R.id.share);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Passing text as the message shows the actual share text when the check fails.
        assertTrue(text, text.startsWith("Listening to Live from the studio") && text.contains(REMOTE));
    }

    @Test
    public void anEpisodeScreenStoppedBeforeItsServicesConnectLetsGoOfThem() {
        Podcast34609 page = openPage();
        // Nothing idles the looper between start and stop, so the bind callbacks queued for the
        // screen have not yet run when it stops.
        ActivityController<Podcast34609_Episode> episode =
                Robolectric.buildActivity(Podcast34609_Episode.class, ServiceDriver.tapEpisode(page, 0)).create().start();
        episode.stop();
        // The screen unbinds both of its service connections even though neither ever connected.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void theOptionsMenusWork() {
        Podcast34609 page = openPage();
        shadowOf(page).clickMenuItem(R.id.share);
        // The page shares the playing track's title followed by its file name.
        assertEquals("Listening to Studio intro intro.wav", shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(page).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        // Tapping the repeat indicator moves the mode on from ONE_TRACK to ALL_TRACKS.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        shadowOf(page).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(page).getNextStartedActivity();
        // Index 0, because the page's first episode is the one playing.
        assertEquals(0, current.getIntExtra("TRACK_INDEX", -1));
        shadowOf(page).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        Podcast34609_Episode episode = openEpisode(page, 1);
        // Going to the current track turns the screen showing episode 2 into the playing episode
        // 1.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        driver.runUntil(() -> "1 of 2".equals(ServiceDriver.text(episode, R.id.track_text)));
        // Moves the looper clock 1.1 s so that simulated playback passes one second of its 2 s
        // track and the page's timer shows 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        driver.runUntil(() -> "0:01".equals(ServiceDriver.text(page, R.id.time_current)));
        shadowOf(episode).clickMenuItem(R.id.rewind);
        shadowOf(Looper.getMainLooper()).idle();
        // Rewinding from just past 1000 ms must bring the position below 1000.
        assertTrue(audio().getCurrentPosition() < 1000);
        shadowOf(page).clickMenuItem(R.id.stop);
        driver.runUntil(() -> audio().getPlaybackState() == AudioService.PlaybackState.Stopped);
    }
}
