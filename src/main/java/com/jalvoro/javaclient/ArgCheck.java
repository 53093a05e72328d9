package com.jalvoro.javaclient;

/**
 * Argument checks of ArrayLib.
 */
class ArgCheck {
    static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
