package com.jalvoro.javaclient;

/**
 * A hotkey pattern: sequence[0] is the length, sequence[1] the byte sum, then the key codes.
 * flags is 0x80000000|index for a built-in macro, 0x40000000|index for a user macro.
 */
public class EncodedMacro {

    public byte[] sequence;
    public int flags, matchPosition, checksum;

    public void reset() {
        matchPosition = 0;
        checksum = 0;
    }
}
