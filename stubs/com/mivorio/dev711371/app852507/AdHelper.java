/*
 * Loads nothing into the layout.
 */
package com.mivorio.dev711371.app852507;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's content ads, which are not part of this app: it loads nothing.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
    }
}
