/*
 * Checks, under Robolectric, that the launch activity lists Custompage720927 and opens it, and
 * that the page's WebView client handles links, refresh, Back and Up. Both tests reach the page
 * through openWebPageFromHome, which follows the real path: the package launch intent, a click on
 * the page's row in the home list, then the intent that click started. A change to the manifest,
 * the row order or the click handler therefore fails here before any page check runs.
 */
package com.mivorio.dev711371.app852507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWebPageTest {

    /**
     * Robolectric's application instance; package lookups, resource strings and activity checks in
     * both tests go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Asserts each hop before returning: the launcher intent targets HomeActivity, the row at the
     * page's index shows the page's title, and the click starts an intent for the page. The page
     * is built from that started intent, not from a new one, so any extras set by the home screen
     * reach it.
     */
    private Custompage720927 openWebPageFromHome() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        ListView pages = home.findViewById(R.id.pages);
        // The index comes from AppActivities rather than a fixed number, so rows can be reordered
        // without editing the test; getChildAt needs that row to be laid out after setup.
        int index = AppActivities.getActivityId(home, Custompage720927.class.getName());
        assertEquals(home.getString(R.string.Custompage720927_activity_title), ((TextView) pages.getChildAt(index)).getText().toString());

        shadowOf(pages).performItemClick(index);
        // getNextStartedActivity removes the intent it returns, so later reads in the tests see
        // only activities started afterwards.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Custompage720927.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Custompage720927.class, started).setup().get();
    }

    @Test
    public void homeOpensTheWebPageWhoseLinksGoToOtherApps() {
        Custompage720927 page = openWebPageFromHome();
        ShadowWebView webView = shadowOf((WebView) page.findViewById(R.id.webView1));
        // Opening the page must load its bundled asset page before any link is followed.
        assertEquals("file:///android_asset/Custompage720927/index.html", webView.getLastLoadedUrl());

        WebViewClient client = webView.getWebViewClient();
        WebView view = page.findViewById(R.id.webView1);
        // A true result means the page took the link itself and started an activity; each started
        // intent is read off at once so the next check sees only the next one.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+15551234567"));
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234567", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:podcasts@example.com"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(page).getNextStartedActivity().getDataString());

        // A web link is left to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.com/"));

        // Nothing handles the link: the page says so.
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), starting an intent that no activity resolves throws
        // ActivityNotFoundException. The geo link therefore takes the page's not-found path, which
        // still returns true and shows the map message as a toast.
        assertTrue(client.shouldOverrideUrlLoading(view, "geo:48.8584,2.2945"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsBackWalksTheHistoryAndUpGoesHome() {
        Custompage720927 page = openWebPageFromHome();
        WebView view = page.findViewById(R.id.webView1);
        ShadowWebView webView = shadowOf(view);
        // Runs the client's page-started and page-finished callbacks for the first load, so the
        // page sees a finished load before the later loads.
        webView.performSuccessfulPageLoadClientCallbacks();
        view.loadUrl("https://www.example.com/");
        view.loadUrl("about:blank");
        // Runs whatever the two loadUrl calls posted to the main looper before refresh is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("https://www.example.com/", webView.getLastLoadedUrl());

        // Without setCanGoBack the shadow reports no history. isFinishing being false shows that
        // Back went to goBack and the activity stayed open.
        webView.setCanGoBack(true);
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(page.isFinishing());

        // After the render process is gone the view is dropped; Back leaves the page.
        webView.getWebViewClient().onRenderProcessGone(view, null);
        // The client accepts a null detail here, and Back is still reported as handled once the
        // view is gone.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // A fresh page is opened because Back may have finished the first one.
        Custompage720927 again = openWebPageFromHome();
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Up return to the existing HomeActivity instead of stacking
        // another one, and the page finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(again.isFinishing());
    }
}
