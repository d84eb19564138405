/*
 * Checks how Playlist moves its index on the two-track Podcast34609 list. Under the default repeat
 * mode, a natural end on the last track leaves the index at -1, and ONE_TRACK repeats the track
 * when it completes.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        // A manual advance ignores ONE_TRACK and wraps from 1 to 0, and previous wraps from 0 back
        // to 1.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
