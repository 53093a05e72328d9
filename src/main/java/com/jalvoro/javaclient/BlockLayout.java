package com.jalvoro.javaclient;

/**
 * Block size in bytes and blocks written per chunk when an image file is created.
 */
public class BlockLayout {
    public int blockSize;
    public int blocksPerChunk;

    public BlockLayout(int blockSize, int blocksPerChunk) {
        this.blockSize = blockSize;
        this.blocksPerChunk = blocksPerChunk;
    }
}
