/*
 * Turns links into Intents: in-app mivorio links start the named page by class name, and other
 * URLs go to whichever installed app views them.
 */
package com.mivorio.dev711371.app852507;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the links a page cannot show itself.
 */
public class LinkHandler {

    public static Intent createSmsIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the app page a mivorio://PageName/path link names; the path is handed to a web page
     * as the page to show. False when the app has no such page.
     */
    public static boolean openMivorioLink(Activity activity, Uri uri) {
        // The host is taken as a bare class name within the app's package, so a host of
        // HomeActivity starts HomeActivity in this package.
        String className = activity.getPackageName() + "." + uri.getHost();
        // A negative id means AppActivities does not list the class, so no intent is sent.
        if (AppActivities.getActivityId(activity, className) < 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, className);
        // A path of just "/" is ignored; a longer one travels as an extra for the page to navigate
        // to.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra("com.mivorio.dev711371.app852507.NAVIGATION_PAGE", uri.getPath());
        }
        activity.startActivity(intent);
        return true;
    }

    /** Throws ActivityNotFoundException when no app opens the URL. */
    public static void openUrl(Context context, String url) {
        // Uri.parse does not check the text, so a malformed URL fails here as no matching app.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
