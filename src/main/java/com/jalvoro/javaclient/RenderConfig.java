package com.jalvoro.javaclient;

/**
 * Text rendering settings of a viewer; without a bitmap font the banners draw with an AWT font.
 */
public class RenderConfig {
    public static Object bitmapFont = null;
}
