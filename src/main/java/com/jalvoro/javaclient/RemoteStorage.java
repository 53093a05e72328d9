package com.jalvoro.javaclient;

/**
 * Storage behind a virtual disk: a block store (FileBlockStore) or a sector reader (the CD image
 * readers). Each side implements its own half; the other half keeps these defaults.
 */
public interface RemoteStorage {
    long open(ImageInfo info, String path, int type);

    void close();

    default boolean isDirty() { return false; }

    default boolean isBlockDirty(int block) { return false; }

    default void flush(boolean commit) { }

    default byte[] readBlock(int block) { return null; }

    default int writeBlock(int block, byte[] buf, int off) { return 0; }

    default int writeBlockDirect(int block, byte[] buf, int off) { return 0; }

    default void readBlockInto(int block, byte[] buf, int off) { }

    default void writeTrailer(byte[] buf, int len) { }

    default void readTrailer(byte[] buf) { }

    default int reopen() { return 0; }

    default byte[] readCachedBlock(int block) { return null; }

    default int writeCachedBlock(int block, byte[] buf, int off) { return 0; }

    default boolean isWritable() { return false; }

    default boolean isSectorWritable(int sector) { return false; }

    default void setReadOnly(boolean readOnly) { }

    default byte[] readSector(int sector) { return null; }

    default int writeSector(int sector, byte[] buf, int len) { return 0; }

    default int writeSectorPart(int sector, byte[] buf, int len) { return 0; }

    default void writeSectorRaw(int sector, byte[] buf, int len) { }

    default void flushBuffer(byte[] buf, int size) { }

    default void setBuffer(byte[] buf) { }

    default int getWriteCount() { return 0; }

    default byte[] readSectorCopy(int sector) { return null; }

    default int writeSectorChecked(int pos, byte[] buf, int len) { return 0; }
}
