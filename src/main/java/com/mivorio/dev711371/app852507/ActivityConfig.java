/*
 * Maps a page to its page-list index by its exact runtime class name, so any other class, a
 * subclass included, gets -1.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;

/**
 * The configuration id of a page: its index in the app's page list, -1 when it is not listed.
 */
public class ActivityConfig {

    public static int getConfigId(Context context) {
        return AppActivities.getActivityId(context, context.getClass().getName());
    }
}
