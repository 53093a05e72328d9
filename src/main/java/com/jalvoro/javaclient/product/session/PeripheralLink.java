package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.DataFrame;

/**
 * Multi-view (port preview) state of a session, shown by the window through transfer 102.
 * - device: status code 0x10, 4 bytes `actual, x, y, zoom`; or opcode 0 type 0x3001
 *   `u8 actual, u16 x, u16 y, u16 zoom` (big-endian). actual = 1 shows the preview at actual size.
 * - client: opcode 0 type 0x3001 `30 01 01 value` (value -1 = preview on, -2 = off) and
 *   `30 01 02 cell button` (a click in the preview).
 */
public class PeripheralLink {

    public boolean soundEnabled;
    public int x;
    public int y;
    public int zoom;
    private KNProductImp product;

    public void attach(KNProductImp product) {
        this.product = product;
    }

    void setPeripheral(int value) {
        send(new byte[] {1, (byte) value});
    }

    void setPeripheral(int cell, int button) {
        send(new byte[] {2, (byte) cell, (byte) button});
    }

    /**
     * The 40 ms tick; the preview needs no periodic work.
     */
    void stop() {
    }

    void update(byte[] word) {
        show(word[0] != 0, word[1] & 0xFF, word[2] & 0xFF, word[3] & 0xFF);
    }

    void handleData(byte[] buf, int off, int len) {
        if (len >= 7) {
            show(buf[off] != 0, (buf[off + 1] & 0xFF) << 8 | buf[off + 2] & 0xFF,
                    (buf[off + 3] & 0xFF) << 8 | buf[off + 4] & 0xFF, (buf[off + 5] & 0xFF) << 8 | buf[off + 6] & 0xFF);
        }
    }

    private void show(boolean actual, int x, int y, int zoom) {
        soundEnabled = actual;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        DataFrame frame = new DataFrame();
        frame.payload = this;
        product.callback.sendRegion(product.callbackId, 102, frame);
    }

    private void send(byte[] data) {
        byte[] buf = new byte[4 + data.length];
        buf[0] = (byte) (2 + data.length);
        buf[2] = 0x30;
        buf[3] = 1;
        System.arraycopy(data, 0, buf, 4, data.length);
        product.writeBytes(buf, 0, buf.length);
    }
}
