/*
 * Repeats a task on the main looper: each run of the wrapped Runnable posts itself again 500 ms
 * later, so the chain lasts until stop() removes its pending callback.
 */
package com.mivorio.dev711371.app852507;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkHandler {
    private static final int INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    public BlinkHandler(final Runnable task) {
        blink = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Clears any pending run first, so calling start twice keeps one chain running rather than
        // two side by side.
        stop();
        handler.post(blink);
    }

    public void stop() {
        handler.removeCallbacks(blink);
    }
}
