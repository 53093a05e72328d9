package com.jalvoro.javaclient;

/**
 * Device status of a session. mode = virtual media supported, subMode = virtual media mounted.
 * set() reads one byte per field in the order state, flag, mode, subMode, scale, inverted,
 * grayState, softkeyMode, smartCardSupport, accessMode (a shorter block leaves the rest).
 */
public class ClipboardData {

    public int state, flag, mode, subMode, scale;
    public boolean inverted;
    public int grayState, softkeyMode, smartCardSupport, accessMode;

    public ClipboardData() {
    }

    public ClipboardData(ClipboardData o) {
        state = o.state;
        flag = o.flag;
        mode = o.mode;
        subMode = o.subMode;
        scale = o.scale;
        inverted = o.inverted;
        grayState = o.grayState;
        softkeyMode = o.softkeyMode;
        smartCardSupport = o.smartCardSupport;
        accessMode = o.accessMode;
    }

    public void clear() {
        set(new byte[10], 0, 10);
    }

    public void set(byte[] b, int off, int len) {
        int[] v = {state, flag, mode, subMode, scale, inverted ? 1 : 0, grayState, softkeyMode, smartCardSupport, accessMode};
        for (int i = 0; i < v.length && i < len; i++) {
            v[i] = b[off + i] & 0xFF;
        }
        state = v[0];
        flag = v[1];
        mode = v[2];
        subMode = v[3];
        scale = v[4];
        inverted = v[5] != 0;
        grayState = v[6];
        softkeyMode = v[7];
        smartCardSupport = v[8];
        accessMode = v[9];
    }
}
