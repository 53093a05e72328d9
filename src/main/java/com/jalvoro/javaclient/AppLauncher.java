package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.image.WritableRaster;

import com.jalvoro.javaclient.product.session.DebugUtil;

/**
 * Static runtime helpers of a viewer; the byte, message and lifecycle helpers are DialogUtil's.
 * The virtual-media channel and the login port value are carried unchanged.
 */
public class AppLauncher extends DialogUtil {

    private static final Color[] PALETTE = {
        Color.BLACK, new Color(0, 0, 128), new Color(0, 128, 0), new Color(0, 128, 128),
        new Color(128, 0, 0), new Color(128, 0, 128), new Color(128, 128, 0), Color.LIGHT_GRAY,
        Color.GRAY, Color.BLUE, Color.GREEN, Color.CYAN, Color.RED, Color.MAGENTA, Color.YELLOW, Color.WHITE
    };
    // Each session decodes on its own reader thread, which reads a block and then writes it back.
    private static final ThreadLocal<WritableRaster> pixelRaster = new ThreadLocal<WritableRaster>();

    public static void putShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static boolean regionMatches(byte[] a, int aOff, byte[] b, int bOff, int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOff + i] != b[bOff + i]) {
                return false;
            }
        }
        return true;
    }

    public static int decodeInt(int v) {
        return v;
    }

    public static void scramble(byte[] data, int off, int len) {
    }

    public static Color getColor(int index) {
        return PALETTE[index & 15];
    }

    public static void readPixels(WritableRaster raster, int x, int y, int w, int h, int[] pixels) {
        pixelRaster.set(raster);
        raster.getDataElements(x, y, w, h, pixels);
    }

    public static void writePixels(int x, int y, int w, int h, int[] pixels) {
        DebugUtil.copyPixels(pixelRaster.get(), x, y, w, h, pixels);
    }

    public static void releaseRaster(WritableRaster raster) {
    }

    public static boolean needsWindowPadding() {
        return getOsType() != 1;
    }

    public static String resolveLibraryName(Class c) {
        java.security.CodeSource src = c.getProtectionDomain().getCodeSource();
        return src == null || !src.getLocation().getPath().endsWith(".jar") ? null
                : new java.io.File(java.net.URI.create(src.getLocation().toString())).getPath();
    }
}
