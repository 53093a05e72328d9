package com.jalvoro.javaclient;

/**
 * Keyed byte mask of the session frames, applied before Cipher2 on sending and after it on
 * receiving. Byte i of a frame is XORed with keyA[i % 8] ^ keyB[(i / 8) % 8] ^ seed[i % 4];
 * the mask restarts with every frame. Until setKeys is called all keys are zero (no change).
 */
public class FrameCodec {

    private byte[] keyA = new byte[8];
    private byte[] keyB = new byte[8];
    private byte[] seed = new byte[4];

    public void setKeys(byte[] keyA, byte[] keyB, byte[] seed) {
        this.keyA = keyA;
        this.keyB = keyB;
        this.seed = seed;
    }

    public int frame(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        for (int i = 0; i < len; i++) {
            dst[dstOff + i] = (byte) (src[srcOff + i] ^ keyA[i & 7] ^ keyB[(i >> 3) & 7] ^ seed[i & 3]);
        }
        return len;
    }

    public void decode(byte[] dst, byte[] src, int off, int len) {
        frame(src, off, dst, 0, len);
    }
}
