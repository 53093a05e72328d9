package com.jalvoro.javaclient;

/**
 * Sector size, byte size and block layout of a virtual disk image. CD images have no layout.
 */
public class ImageInfo {
    public int sectorSize;
    long size;
    BlockLayout layout;

    public ImageInfo(int sectorSize, long size, BlockLayout layout) {
        this.sectorSize = sectorSize;
        this.size = size;
        this.layout = layout;
    }

    public BlockLayout getLayout() {
        return layout;
    }

    public long getSize() {
        return size;
    }
}
