package com.jalvoro.javaclient;

import java.io.File;

/**
 * One mounted medium of a FileTable. Reads and writes go sector by sector to its storage; a
 * write range set by writeSectorParam may be filled by several writeSectors calls.
 */
public class VmDisk {
    RemoteStorage store;
    ImageInfo info;
    boolean writable;
    File tempImage;
    long writePos;

    VmDisk(RemoteStorage store, ImageInfo info, boolean writable, File tempImage) {
        this.store = store;
        this.info = info;
        this.writable = writable;
        this.tempImage = tempImage;
    }

    public ImageInfo getInfo() {
        return info;
    }

    public VMDataStruct readSectors(int sectorId, int count) {
        int size = info.sectorSize;
        VMDataStruct data = new VMDataStruct();
        data.buf = new byte[count * size];
        data.len = data.buf.length;
        for (int i = 0; i < count; i++) {
            // Block stores have a layout; the CD readers return one shared sector buffer.
            byte[] sector = info.getLayout() != null ? store.readBlock(sectorId + i) : store.readSector(sectorId + i);
            if (sector != null) {
                System.arraycopy(sector, 0, data.buf, i * size, size);
            }
        }
        return data;
    }

    public void writeSectorParam(int sectorId, int count) {
        writePos = (long) sectorId * info.sectorSize;
    }

    public void writeSectors(byte[] data, int sectorId, int count) {
        int size = info.sectorSize;
        long start = (long) sectorId * size;
        if (writePos < start || writePos >= start + (long) count * size) {
            writePos = start;
        }
        for (int off = 0; writable && off + size <= data.length; off += size) {
            store.writeBlock((int) (writePos / size), data, off);
            writePos += size;
        }
    }

    void release() {
        store.close();
        if (tempImage != null) {
            tempImage.delete();
        }
    }
}
