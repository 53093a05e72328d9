/*
 * Decodes one fixed-size device record from a byte array: a 4-byte int read with
 * AppLauncher.readInt, then three text fields of 36, 84 and 36 bytes turned into strings, then 36
 * more bytes copied into a spare buffer. parse returns the offset just past the record so callers
 * can read the next one, and toString shows only the name.
 */
package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.AppLauncher;

public class DeviceInfo {
    private int length;
    private byte[] nameBuf = new byte[128];
    private byte[] descBuf = new byte[128];
    private byte[] ownerBuf = new byte[128];
    private byte[] reserved = new byte[128];
    private String name;
    private String owner;
    private String description;

    /**
     * Needs 196 bytes from offset (4 + 36 + 84 + 36 + 36). For example, offset 10 returns 206. The
     * 128-byte buffers only ever receive the first 36 or 84 bytes.
     */
    public int parse(byte[] data, int offset) {
        int pos = offset;
        this.length = AppLauncher.readInt(data, pos);
        pos += 4;
        System.arraycopy(data, pos, this.nameBuf, 0, 36);
        pos += 36;
        this.name = AppLauncher.readString(this.nameBuf, 0, 36);
        System.arraycopy(data, pos, this.descBuf, 0, 84);
        pos += 84;
        this.description = AppLauncher.readString(this.descBuf, 0, 84);
        System.arraycopy(data, pos, this.ownerBuf, 0, 36);
        pos += 36;
        this.owner = AppLauncher.readString(this.ownerBuf, 0, 36);
        System.arraycopy(data, pos, this.reserved, 0, 36);
        pos += 36;
        return pos;
    }

    String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
