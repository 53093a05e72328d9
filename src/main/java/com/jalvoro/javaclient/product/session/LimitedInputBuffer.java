package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.InputBuffer;
import com.jalvoro.javaclient.VirtualDeviceEntry;

/**
 * Device record parser that accepts at most screenLimit records. A record is 20 bytes of name,
 * 4 skipped bytes, s32 port and s32 value (big-endian); past the limit parse returns -1.
 */
class LimitedInputBuffer implements InputBuffer {

    private int limit;
    private int count;

    LimitedInputBuffer(int screenLimit) {
        limit = screenLimit;
    }

    @Override
    public byte[] getSignature() {
        return new byte[] {(byte) 'K', (byte) 'N', 0, 0, 0, 0, 0, 0};
    }

    @Override
    public int parse(byte[] in, int len, VirtualDeviceEntry out) {
        if (len < 32 || ++count > limit) {
            return -1;
        }
        out.name = DialogUtil.readString(in, 0, 20);
        out.port = Integer.toString(DialogUtil.readInt(in, 24));
        out.value = DialogUtil.readInt(in, 28);
        return 0;
    }
}
