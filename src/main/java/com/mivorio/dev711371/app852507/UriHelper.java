/*
 * Static checks and text conversions on android.net.Uri values.
 */
package com.mivorio.dev711371.app852507;

import android.net.Uri;

/**
 * Tests and display texts for the links a page opens.
 */
public class UriHelper {

    /** A link to one of the app's own pages: mivorio://PageName/optional/path. */
    public static boolean isMivorioLink(Uri uri) {
        // The match is case-sensitive; a uri without a scheme gives false.
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded, e.g. a%20b becomes "a b".
        return Uri.decode(uri.toString());
    }

    /** Drops the web scheme, which tells the reader nothing. */
    public static String formatDisplayString(String text) {
        return text.replaceFirst("^(?i)https?://", "");
    }

    public static Uri toDialUri(Uri uri) {
        return Uri.parse("tel:" + uri.getSchemeSpecificPart().replaceFirst("^//", ""));
    }
}
