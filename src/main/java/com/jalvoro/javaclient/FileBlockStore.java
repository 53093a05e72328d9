/*
 * Keeps a disk image in one local file, with block i at byte i times the block size and an
 * optional trailer right after the image size. open must run first, because every read and write
 * uses the RandomAccessFile it sets up; nothing is ever reported dirty and flush does nothing.
 */
package com.jalvoro.javaclient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBlockStore
  implements RemoteStorage
{
  File file;
  BlockLayout layout;
  ImageInfo imageInfo;
  String path;
  RandomAccessFile raf;

  /**
   * Type 1 opens the file as it is; any other type creates the file and fills it with zeros.
   * Returns 0, or -1 on failure.
   */
  @Override
  public long open(ImageInfo info, String path, int type)
  {
    this.imageInfo = info;
    this.path = path;
    if (type == 1)
    {
      this.layout = info.getLayout();
      try {
        this.raf = new RandomAccessFile(path, "rw");
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return -1L;
      }
    }
    else
    {
      this.layout = info.getLayout();
      this.file = new File(path);
      try {
        this.file.createNewFile();
        this.raf = new RandomAccessFile(path, "rw");
        long length = info.getSize();

        // For example, size 10000 with a 4096-byte chunk writes 8192 bytes in two passes, then the
        // 1808 below; an existing file is overwritten from the start, not truncated.
        int blockSize = this.layout.blockSize * this.layout.blocksPerChunk;
        byte[] data = new byte[blockSize];
        for (int i = 0; i < length / blockSize; i++) {
          this.raf.write(data);
        }

        int remaining = (int)(length % blockSize);
        if (remaining > 0) {
          data = new byte[remaining];

          this.raf.write(data);
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return -1L;
      } catch (IOException e) {
        e.printStackTrace();
        return -1L;
      }
    }

    return 0L;
  }

  @Override
  public boolean isDirty()
  {
    return false;
  }

  @Override
  public boolean isBlockDirty(int offset)
  {
    return false;
  }

  @Override
  public void flush(boolean commit)
  {
  }

  @Override
  public void close()
  {
    try
    {
      if (this.raf != null)
        this.raf.close();
    } catch (IOException ignored) {
    }
    this.raf = null;
  }

  @Override
  public byte[] readBlock(int blockIndex) {
    // The long cast keeps the product from overflowing int. Returns null if the block passes the
    // end of the file or the read fails.
    long position = (long) blockIndex * this.layout.blockSize;
    byte[] blockData = new byte[this.layout.blockSize];
    try {
      this.raf.seek(position);
      this.raf.readFully(blockData);
    } catch (IOException ioe) {
      return null;
    }
    return blockData;
  }

  /**
   * buffer needs blockSize bytes from offset; returns blockSize, or 0 on failure.
   */
  @Override
  public int writeBlock(int blockIndex, byte[] buffer, int offset) {
    long position = (long) blockIndex * this.layout.blockSize;
    try {
      this.raf.seek(position);
      this.raf.write(buffer, offset, this.layout.blockSize);
    }
    catch (IOException ioe) {
      return 0;
    }
    return this.layout.blockSize;
  }

  @Override
  public int writeBlockDirect(int blockIndex, byte[] buffer, int bufferOffset)
  {
    return writeBlock(blockIndex, buffer, bufferOffset);
  }

  @Override
  public void readBlockInto(int blockIndex, byte[] buffer, int offset) {
    byte[] blockData = readBlock(blockIndex);
    System.arraycopy(blockData, 0, buffer, offset, this.layout.blockSize);
  }

  /**
   * The trailer starts at the image size and runs to the end of the file, so readTrailer's buffer
   * must hold all of it.
   */
  @Override
  public void writeTrailer(byte[] buffer, int length)
  {
    try {
      long position = this.imageInfo.getSize();
      this.raf.seek(position);
      this.raf.write(buffer, 0, length);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void readTrailer(byte[] buffer)
  {
    try {
      long position = this.imageInfo.getSize();
      this.raf.seek(position);
      int length = (int)(this.raf.length() - position);
      this.raf.readFully(buffer, 0, length);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns 0 even when reopening fails.
   */
  @Override
  public int reopen()
  {
    try {
      this.raf.close();
      this.raf = new RandomAccessFile(this.path, "rw");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * There is no separate cache: cached access reads and writes the same file blocks.
   */
  @Override
  public byte[] readCachedBlock(int cacheIndex)
  {
    return readBlock(cacheIndex);
  }

  @Override
  public int writeCachedBlock(int blockIndex, byte[] buffer, int bufferOffset)
  {
    return writeBlock(blockIndex, buffer, bufferOffset);
  }
}
