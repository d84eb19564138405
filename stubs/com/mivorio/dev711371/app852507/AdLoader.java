package com.mivorio.dev711371.app852507;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this app: it loads and shows no ads.
 */
public class AdLoader {

    public static void onActivityStopped(Activity activity) {
    }
}
