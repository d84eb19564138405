/*
 * Checks PodcastPreferences against a new install. Before anything is chosen, the default play
 * mode is STREAM. The screen shows the preferences title in its toolbar with an up icon, and its
 * fragment holds a list preference under the key DEFAULT_PLAY_MODE. Choosing a value updates the
 * summary and the stored string, which getDefaultPlayMode then reads back. Selecting home finishes
 * the screen.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void playModeIsStreamUntilChosenAndTheSummaryFollowsTheChoice() {
        // Read before any screen opens, so no value is stored yet and the default applies.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));

        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(activity.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        // setValue also persists the choice, so the shared preferences and getDefaultPlayMode see
        // it without a click.
        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals(activity.getString(R.string.play_mode_download), playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        // The mode is stored by its enum name under the same key the fragment uses.
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));

        MenuItem up = new RoboMenuItem(android.R.id.home);
        // A plain RoboMenuItem with the home id stands in for a tap on the toolbar's up icon.
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }
}
