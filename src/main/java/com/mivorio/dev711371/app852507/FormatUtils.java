/*
 * Static helpers that turn durations into clock-style text and byte counts into short localized
 * sizes.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for times and byte counts.
 */
public class FormatUtils {

    /** "m:ss", or "h:mm:ss" from one hour on; "0:00" for 0 or less. */
    public static String formatMillis(int millis) {
        // Clamps before dividing, and integer division drops the leftover milliseconds: 59999 ms
        // gives "0:59".
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    public static String formatSeconds(int seconds) {
        seconds = Math.max(seconds, 0);
        if (seconds >= 3600) {
            // Minutes wrap at 60 once hours appear: 3725 s gives 1 hour, 2 minutes and 5 seconds,
            // shown as "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour the minutes are not padded: 65 s gives "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** format takes the two sizes: done, then total. */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** In kilobytes, to fit a progress bar. */
    public static int scaleBytes(long bytes) {
        // Integer division truncates, so 1500 bytes gives 1; the int result holds counts up to
        // about 2 TiB.
        return (int) (bytes / 1024);
    }
}
