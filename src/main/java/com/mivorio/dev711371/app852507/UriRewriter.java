/*
 * Passes links through unchanged and refuses only links without a scheme when they are meant for
 * another app.
 */
package com.mivorio.dev711371.app852507;

import android.net.Uri;

/**
 * Turns a link into the form that the app which handles it is given.
 */
public class UriRewriter {

    /**
     * The code names the kind of handler (5432 dialer, sms, market; 5418 mail, maps; 5383 video);
     * all take the link as it is.
     */
    public static Uri rewrite(Uri uri, int code) {
        // Every code, known or not, returns the same Uri object.
        return uri;
    }

    /** A link for another app; a link without a scheme names none and is refused. */
    public static Uri toExternalUri(Uri uri) {
        // A relative link such as page/2 has a null scheme and throws IllegalArgumentException.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri;
    }
}
