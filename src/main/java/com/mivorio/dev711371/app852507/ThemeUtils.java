/*
 * Looks up theme attributes and a style's primary text colour through Android's theme and
 * TypedArray calls.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme.
 */
public class ThemeUtils {

    /** The resource the theme gives attr, 0 when none. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; resourceId is 0
        // when the final value is not a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colour attributes of a style, for getTextColor. */
    public static TypedArray resolveStyle(Context context, int styleRes) {
        // The one-entry attribute array puts textColorPrimary at index 0, which is the index
        // getTextColor reads.
        return context.obtainStyledAttributes(styleRes, new int[] {android.R.attr.textColorPrimary});
    }

    /** The style's primary text colour, white when it gives none. */
    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        // The array is recycled here, so each resolveStyle result may be passed to getTextColor
        // only once and must not be used afterwards.
        style.recycle();
        return color;
    }
}
