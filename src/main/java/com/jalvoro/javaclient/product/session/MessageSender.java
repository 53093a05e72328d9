package com.jalvoro.javaclient.product.session;

/**
 * Sends the opcode-5 commands: a frame `len, 0x50 | (len >> 8 & 7)` and len payload bytes.
 * Mouse payloads (16-bit values little-endian):
 * - button: `42 pressed(1/0) mask`; pressed: mask bit 1 left, 2 right, 4 middle; released: 0xFF
 *   with the released button's bit cleared
 * - move: `4D mode flags xLE yLE`; mode as last set by the device (status code 4), flags bit 0 =
 *   relative (x, y are signed deltas), else x, y are the remote screen position
 * - wheel: `5A rotation` (signed, positive = towards the user)
 * - refresh / mouse calibration: `52`
 * Moves are sent on the next flush (the 40 ms tick), only the last one; with option 2004 at once.
 */
class MessageSender {

    private KNProductImp product;
    private boolean immediate;
    private boolean stopped;
    private int mode;
    private byte[] move;

    MessageSender(KNProductImp product, boolean immediate) {
        this.product = product;
        this.immediate = immediate;
    }

    void stop() {
        stopped = true;
        move = null;
    }

    synchronized void flush() {
        if (move != null && !stopped) {
            send(move, 2, move.length - 2);
        }
        move = null;
    }

    /**
     * buf[off - 2] and buf[off - 1] receive the frame header.
     */
    void send(byte[] buf, int off, int len) {
        buf[off - 2] = (byte) len;
        buf[off - 1] = (byte) (0x50 | len >> 8 & 7);
        product.writeBytes(buf, off - 2, len + 2);
    }

    void requestRefresh() {
        send(new byte[] {0, 0, 0x52}, 2, 1);
    }

    void sendMouseButton(int pressed, int mask) {
        flush();
        send(new byte[] {0, 0, 0x42, (byte) pressed, (byte) mask}, 2, 3);
    }

    synchronized void sendMouseMove(int flags, int evX, int evY, int x, int y) {
        move = new byte[] {0, 0, 0x4D, (byte) mode, (byte) flags, (byte) evX, (byte) (evX >> 8), (byte) evY, (byte) (evY >> 8)};
        if (immediate) {
            flush();
        }
    }

    void sendWheel(int rotation) {
        flush();
        send(new byte[] {0, 0, 0x5A, (byte) rotation}, 2, 2);
    }

    void setMode(int mode) {
        this.mode = mode;
    }
}
