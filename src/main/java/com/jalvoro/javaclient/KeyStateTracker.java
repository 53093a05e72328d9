package com.jalvoro.javaclient;

import java.util.HashSet;

/**
 * Keeps the keys that are held down, so that a press of a key that is already down (the
 * keyboard's auto-repeat) is told apart from a first press.
 */
public class KeyStateTracker {
    private final HashSet<Integer> held = new HashSet<Integer>();
    private int comboCode;

    /** The device's 16-bit code for an extended Java key code. */
    public static int mapKeyCode(int extCode) {
        return ScanCodeTable.encode(extCode);
    }

    /** Returns true when the press repeats a key already held; getComboCode then names it. */
    public boolean track(int code, boolean pressed) {
        if (!pressed) {
            held.remove(code);
            return false;
        }
        comboCode = code;
        return !held.add(code);
    }

    public int getComboCode() {
        return comboCode;
    }
}
