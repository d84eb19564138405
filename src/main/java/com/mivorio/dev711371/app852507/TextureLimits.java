/*
 * Two shared static sizes; both read 0 until some code assigns them.
 */
package com.mivorio.dev711371.app852507;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
