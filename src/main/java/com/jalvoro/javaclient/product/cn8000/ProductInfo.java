/*
 * Gives an 8-byte signature, six fixed bytes followed by two zero bytes. It also parses a device
 * record into a VirtualDeviceEntry: a 20-byte name at offset 0, four skipped bytes, then an int at
 * 24 stored as port text and an int at 28 stored as value.
 */
package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.InputBuffer;
import com.jalvoro.javaclient.VirtualDeviceEntry;

public class ProductInfo implements InputBuffer {

    public ProductInfo() {
    }

    @Override
    public byte[] getSignature() {
        byte[] buf = new byte[8];
        buf[0] = (byte) 73;
        buf[1] = (byte) 80;
        buf[2] = (byte) 56;
        buf[3] = (byte) 48;
        buf[4] = (byte) 48;
        buf[5] = (byte) 48;
        buf[6] = (byte) 0;
        buf[7] = (byte) 0;
        return buf;
    }

    @Override
    public int parse(byte[] in, int len, VirtualDeviceEntry out) {
        int start = 0;
        out.name = out.name = DialogUtil.readString(in, start, 20);
        start += 20;
        start += 4;
        int x = DialogUtil.readInt(in, start);
        start += 4;
        out.value = DialogUtil.readInt(in, start);
        start += 4;
        out.port = Integer.toString(x);
        return 0;
    }

};
