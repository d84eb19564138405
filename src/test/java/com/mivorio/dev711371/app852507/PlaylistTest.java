package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer host;

    @Before
    public void startHost() throws Exception {
        host = PodcastHost.start(PodcastHost.PORT, new File("stubs/podcasthost/files"));
    }

    @After
    public void stopHost() {
        host.stop(0);
    }

    private Playlist.PlaylistExpander podcast34608Expander() {
        return new Playlist.PlaylistExpander("Podcast34608/podcast_playlist_0", "Podcast34608").setTracks(
                app.getResources().getStringArray(R.array.Podcast34608_track_files),
                app.getResources().getStringArray(R.array.Podcast34608_track_titles),
                app.getResources().getStringArray(R.array.Podcast34608_track_descriptions),
                app.getResources().getStringArray(R.array.Podcast34608_track_types));
    }

    @Test
    public void theFeedExpandsIntoItsEpisodesWhichSurviveASaveAndALoad() throws Exception {
        assertTrue(Playlist.isExpansionNeeded(app, R.array.Podcast34608_track_types, R.array.Podcast34608_track_files));
        Playlist playlist = podcast34608Expander().build();

        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Episode 2: Second steps", first.title);
        assertEquals("Tue, 08 Dec 2026 10:00:00 +0000", first.pubDate);
        assertEquals(2, first.duration);
        assertEquals("http://localhost:47311/episode2.wav", first.uri);
        assertTrue(first.isDownloadable());
        assertEquals("http://localhost:47311/episode1.wav", playlist.getUri(1));
        assertTrue("Podcast34608_Episode".contains(playlist.activityKey));

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(app, "Podcast34608_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Podcast34608_playlist.json");
        Playlist loaded = loader.readPlaylist(app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loaded.matches(playlist));
        assertEquals(first.pubDate, loaded.getItem(0).pubDate);
        assertEquals(2, loaded.getItem(0).duration);
    }

    @Test
    public void anUnreachableFeedFailsTheExpansion() {
        host.stop(0);
        assertNull(podcast34608Expander().build());
    }

    @Test
    public void podcast34609BuildsAtOnceWithItsAssetAndRemoteEpisode() {
        assertFalse(Playlist.isExpansionNeeded(app, R.array.Podcast34609_track_types, R.array.Podcast34609_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast34609/podcast_playlist_2";
        builder.itemClassName = "com.mivorio.dev711371.app852507.Podcast34609_Episode";
        Playlist playlist = builder.fromResources(app, R.array.Podcast34609_track_files, R.array.Podcast34609_track_titles,
                R.array.Podcast34609_track_descriptions, R.array.Podcast34609_track_types).build();

        assertEquals(2, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Podcast34609/podcast_playlist_2", playlist.folder);
        assertTrue(playlist.getItem(1).isRemote() && playlist.getItem(1).isDownloadable());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void playGoesOnByTheRepeatMode() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.assetPath = "Podcast34609/podcast_playlist_2";
        Playlist playlist = builder.fromResources(app, R.array.Podcast34609_track_files, R.array.Podcast34609_track_titles,
                R.array.Podcast34609_track_descriptions, R.array.Podcast34609_track_types).build();
        playlist.setCurrentIndex(1);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:47311/episode1.wav", "Welcome", "The first episode.", AudioItem.Source.REMOTE);
        item.pubDate = "Tue, 01 Dec 2026 10:00:00 +0000";
        item.duration = 2;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isSameItem(item));
        assertEquals(2, copy.duration);
        assertEquals(AudioItem.Source.REMOTE, copy.source);
    }
}
