/*
 * Every method is empty except navigate, which runs the command at once.
 */
package com.mivorio.dev711371.app852507;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads.
 */
public class AdLoader {

    public static void onActivityStopped(Activity activity) {
    }

    /** Shows no ad and moves on at once. */
    public static void navigate(Activity activity, NavigationCommand command) {
        command.run();
    }

    /** Loads no banner into adLayout. */
    public static void load(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
