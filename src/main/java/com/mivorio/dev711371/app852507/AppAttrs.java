package com.mivorio.dev711371.app852507;

/**
 * Styleable attribute sets of the app's custom views.
 */
public class AppAttrs {

    public static class StyleableAttrs {
        // Index 0 is the scrim drawable.
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
