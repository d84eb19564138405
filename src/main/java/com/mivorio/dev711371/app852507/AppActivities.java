/*
 * Holds the page list as two parallel arrays, class names and title resources, that share one
 * index. Class names lead to an index by a linear scan, and an index leads to a localized title
 * through the context. It also reads the theme's primary color and the app name.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.util.TypedValue;

/**
 * The app's pages, as the home screen lists them: index, class name and title.
 */
public class AppActivities {

    /**
     * Must keep the same length and order as TITLES, because index i of each array names the same
     * page.
     */
    private static final String[] CLASS_NAMES = {
            "com.mivorio.dev711371.app852507.Podcast34608",
            "com.mivorio.dev711371.app852507.Podcast34609",
            "com.mivorio.dev711371.app852507.Custompage720927",
    };

    private static final int[] TITLES = {
            R.string.Podcast34608_activity_title,
            R.string.Podcast34609_activity_title,
            R.string.Custompage720927_activity_title,
    };

    /**
     * There is no range check here, so an index outside the list throws
     * ArrayIndexOutOfBoundsException, unlike getActivityName.
     */
    public static String getClassName(int index) {
        return CLASS_NAMES[index];
    }

    /** The page's index in the list, or -1 when it is not listed. */
    public static int getActivityId(Context context, String className) {
        // The match is exact and case-sensitive, and the first listed match wins.
        for (int i = 0; i < CLASS_NAMES.length; i++) {
            if (CLASS_NAMES[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The page's title, or null for an index that is not listed. */
    public static String getActivityName(Context context, int index) {
        return index >= 0 && index < TITLES.length ? context.getString(TITLES[index]) : null;
    }

    /**
     * The array has one slot per title and is filled in list order, so position i holds page i's
     * title.
     */
    public static String[] getActivityNames(Context context) {
        String[] names = new String[TITLES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getActivityName(context, i);
        }
        return names;
    }

    public static int getThemeColor(Context context) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed, so data holds the final color value
        // rather than a resource id.
        context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    public static String getAppTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
