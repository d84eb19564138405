/*
 * Starts the intent from the activity when run.
 */
package com.mivorio.dev711371.app852507;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ad service's navigation step: the move to another screen that an ad may come
 * before. Running it starts the screen.
 */
public class NavigationCommand implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public NavigationCommand(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
