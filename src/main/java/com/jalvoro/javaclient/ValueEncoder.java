package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.event.KeyEvent;

/**
 * Maps a key code and key location to one "extended" code and back. Keys whose location
 * matters get codes in the 0x4700 range; all other keys keep their key code.
 */
public class ValueEncoder {

    private static final int[][] LOCATED = {
        {KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_LEFT, 0x4701},
        {KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_RIGHT, 0x4702},
        {KeyEvent.VK_SHIFT, KeyEvent.KEY_LOCATION_RIGHT, 0x470A},
        {KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT, 0x470B},
        {KeyEvent.VK_CONTROL, KeyEvent.KEY_LOCATION_RIGHT, 0x470C}
    };

    public static int toExtendedCode(int keyCode, int keyLocation) {
        for (int[] k : LOCATED) {
            if (k[0] == keyCode && k[1] == keyLocation) {
                return k[2];
            }
        }
        return keyCode;
    }

    public static KeyEvent toKeyEvent(Component c, int extCode) {
        int keyCode = extCode;
        int location = KeyEvent.KEY_LOCATION_STANDARD;
        for (int[] k : LOCATED) {
            if (k[2] == extCode) {
                keyCode = k[0];
                location = k[1];
            } else if (k[0] == extCode) {
                location = KeyEvent.KEY_LOCATION_LEFT;
            }
        }
        return new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED, location);
    }
}
