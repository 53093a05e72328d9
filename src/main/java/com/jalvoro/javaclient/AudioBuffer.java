package com.jalvoro.javaclient;

/**
 * A pooled audio packet of an AudioStreamPlayer: the bytes and how many of them are in use.
 */
class AudioBuffer {
    byte[] data = new byte[0];
    int length;

    AudioBuffer(AudioStreamPlayer player) {
    }

    void fill(byte[] src, int off, int len) {
        if (data.length < len) {
            data = new byte[len];
        }
        System.arraycopy(src, off, data, 0, len);
        length = len;
    }
}
