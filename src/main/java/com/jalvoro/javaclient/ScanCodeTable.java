package com.jalvoro.javaclient;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Device codes of the extended Java key codes (see ValueEncoder): the USB HID keyboard usage ids
 * 0x04 to 0xE7, which fit the 15 bits that macros and key events carry (0x8000 marks a release).
 */
public class ScanCodeTable {
    static final HashMap codes = new HashMap();
    private static final HashMap keys = new HashMap();

    static {
        for (int i = 0; i < 26; i++) {
            put(0x04 + i, new int[] {KeyEvent.VK_A + i});
        }
        for (int i = 0; i < 9; i++) {
            put(0x1E + i, new int[] {KeyEvent.VK_1 + i});
            put(0x59 + i, new int[] {KeyEvent.VK_NUMPAD1 + i});
        }
        for (int i = 0; i < 12; i++) {
            put(0x3A + i, new int[] {KeyEvent.VK_F1 + i});
            put(0x68 + i, new int[] {KeyEvent.VK_F13 + i});
        }
        // A 0 leaves a usage id unmapped.
        put(0x27, new int[] {KeyEvent.VK_0, KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_BACK_SPACE,
            KeyEvent.VK_TAB, KeyEvent.VK_SPACE, KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS, KeyEvent.VK_OPEN_BRACKET,
            KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_BACK_SLASH, 0, KeyEvent.VK_SEMICOLON, KeyEvent.VK_QUOTE,
            KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, KeyEvent.VK_CAPS_LOCK});
        put(0x46, new int[] {KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_PAUSE, KeyEvent.VK_INSERT,
            KeyEvent.VK_HOME, KeyEvent.VK_PAGE_UP, KeyEvent.VK_DELETE, KeyEvent.VK_END, KeyEvent.VK_PAGE_DOWN,
            KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_NUM_LOCK,
            KeyEvent.VK_DIVIDE, KeyEvent.VK_MULTIPLY, KeyEvent.VK_SUBTRACT, KeyEvent.VK_ADD});
        put(0x62, new int[] {KeyEvent.VK_NUMPAD0, KeyEvent.VK_DECIMAL, 0, KeyEvent.VK_CONTEXT_MENU});
        // Typed keys come without their location, so the Win key goes as the left one; the row
        // below keeps 0x4701 as the code this id decodes to.
        put(0xE3, new int[] {KeyEvent.VK_WINDOWS});
        // Left Ctrl, Shift, Alt, Win, then the right ones (0x47xx codes of ValueEncoder).
        put(0xE0, new int[] {KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_ALT, 0x4701, 0x470C, 0x470A,
            0x470B, 0x4702});
    }

    private static void put(int first, int[] extCodes) {
        for (int i = 0; i < extCodes.length; i++) {
            if (extCodes[i] != 0) {
                codes.put(Integer.valueOf(extCodes[i]), Integer.valueOf(first + i));
                keys.put(Integer.valueOf(first + i), Integer.valueOf(extCodes[i]));
            }
        }
    }

    /**
     * Returns the device code of an extended key code, or -1 when it has none.
     */
    public static int encode(int extCode) {
        Integer code = (Integer) codes.get(Integer.valueOf(extCode));
        return code == null ? -1 : code.intValue();
    }

    /**
     * Returns the extended key code of a device code, or -1 when it has none.
     */
    public static int decode(int scanCode) {
        Integer key = (Integer) keys.get(Integer.valueOf(scanCode));
        return key == null ? -1 : key.intValue();
    }

    /**
     * Returns the key code and key location of a device code.
     */
    public static int[] decodeKey(int scanCode) {
        KeyEvent ke = ValueEncoder.toKeyEvent(MacroManager.keyComponent, decode(scanCode));
        return new int[] {ke.getKeyCode(), ke.getKeyLocation()};
    }
}
