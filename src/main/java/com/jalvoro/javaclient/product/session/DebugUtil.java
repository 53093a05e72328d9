/*
 * Static helpers used for diagnostics. copyPixels writes pixel rows into an int-backed raster. The
 * log overloads, logException and logBytes all end in log(String, int), and formatException, toHex
 * and describeCommand build the text they pass in. randomChance draws from one shared Random.
 */
package com.jalvoro.javaclient.product.session;

import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.Random;

public class DebugUtil {
    private static Random random = new Random();

    /**
     * pixels holds a row-major block width pixels wide. Each row is copied to the raster's buffer
     * using the raster width as stride. For example, with width 800, row 0 at (10, 5) lands at
     * index 10 + 5 × 800 = 4010. The raster must be backed by DataBufferInt, and the block is not
     * clipped.
     */
    public static void copyPixels(WritableRaster raster, int x, int y, int width, int height, int[] pixels) {
        int rasterWidth = raster.getWidth();
        int[] data = ((DataBufferInt)raster.getDataBuffer()).getData();

        for(int row = 0; row < height; ++row) {
            System.arraycopy(pixels, row * width, data, x + (y + row) * rasterWidth, width);
        }

    }

    public static void log(String message) {
        log(message, 2);
    }

    public static void log(String message, int level) {
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static boolean isEnabled(int level) {
        return false;
    }

    /**
     * Only the caller's prefix is cut to 80 characters; the exception details appended afterwards
     * are not limited.
     */
    public static void logException(String message, Throwable error) {
        int maxLength = 80;
        int length = message.length();
        if (length > maxLength) {
            length = maxLength;
        }

        message = message.substring(0, length);
        message = formatException(message, error);
        log(message);
    }

    /**
     * Appends the localized message, toString() and every stack frame as " method
     * name(class:line)", so the result grows with stack depth.
     */
    public static String formatException(String message, Throwable error) {
        StackTraceElement[] stackTrace = error.getStackTrace();
        message = message + " Msg:" + error.getLocalizedMessage();
        message = message + " toStr:" + error.toString();

        for(int index = 0; index < stackTrace.length; ++index) {
            message = message + " method " + stackTrace[index].getMethodName() + "(" + stackTrace[index].getClassName() + ":" + stackTrace[index].getLineNumber() + ")";
        }

        return message;
    }

    public static void logBytes(String message, byte[] data) {
        message = message + toHex(data);
        int level = 2;
        log(message, level);
    }

    /**
     * Each byte becomes two lowercase hex digits plus a space, including a trailing one. -1 prints
     * as "ff" because %02x formats a Byte unsigned, and an empty array gives "".
     */
    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        byte[] bytes = data;
        int length = data.length;

        for(int index = 0; index < length; ++index) {
            byte value = bytes[index];
            builder.append(String.format("%02x", value) + " ");
        }

        return builder.toString();
    }

    /**
     * Codes 1 to 18, 101 and 102 map to fixed names after the prefix and a space. Any other code
     * yields "error command: " plus the number.
     */
    public static String describeCommand(String prefix, int command) {
        String text = prefix + " ";
        switch(command) {
            case 1:
                text = text + "mousesync_mouse";
                break;
            case 2:
                text = text + "fflush_keyevent";
                break;
            case 3:
                text = text + "request_sysmacro";
                break;
            case 4:
                text = text + "save_sysmacro";
                break;
            case 5:
                text = text + "sync_mouse";
                break;
            case 6:
                text = text + " audio_mode ";
                break;
            case 7:
                text = text + "local_size_changed";
                break;
            case 8:
                text = text + "titlebar";
                break;
            case 9:
                text = text + "get_macroflag";
                break;
            case 10:
                text = text + "frame_title";
                break;
            case 11:
                text = text + "current_protName";
                break;
            case 12:
                text = text + "ponoperate";
                break;
            case 13:
                text = text + "send_accessright";
                break;
            case 14:
                text = text + "change_port";
                break;
            case 15:
                text = text + "exit_macro";
                break;
            case 16:
                text = text + "cc2k_tvwall_state";
                break;
            case 17:
                text = text + "cc2k_tvwall_data_ready";
                break;
            case 18:
                text = text + "suport_new_tvwall";
                break;
            case 101:
                text = text + "update_multi_view_picture";
                break;
            case 102:
                text = text + "multi_view_mouse_click";
                break;
            default:
                text = text + "error command: " + command;
        }

        return text;
    }

    // true with a probability of one in the given bound
    public static boolean randomChance(int bound) {
        // A bound of 0 or 1 always returns true. A negative bound makes nextInt throw
        // IllegalArgumentException.
        if (bound == 0) {
            return true;
        } else {
            int value = random.nextInt(bound);
            boolean hit = value == 0;
            return hit;
        }
    }
}
