package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read-only reader for plain 2048-byte-sector images; every write method does nothing.
 */
public class IsoImageReader implements RemoteStorage {

    RandomAccessFile file;
    byte[] buffer = new byte[2048];
    long fileLength;
    int lastSector;

    public IsoImageReader() {
    }

    @Override
    public long open(ImageInfo imageInfo, String absolutePath, int filesystemFlags) {
        try {
            file = new RandomAccessFile(absolutePath, "r");
            fileLength = file.length();
            // Chosen so the first read always seeks.
            lastSector = -100;
            return getCapacity();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -2;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean isSectorWritable(int sec_id) {
        return false;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
        file = null;
    }

    public long getCapacity() {
        // The capacity is the file length in bytes.
        return fileLength;
    }

    @Override
    public byte[] readSector(int sectorId) {
        try {
            // After a full 2048-byte read the file pointer already sits at the next sector. A seek
            // is only needed for reads that are not sequential.
            if (lastSector + 1 != sectorId) {
                // The long cast keeps large sector numbers from overflowing int.
                file.seek(sectorId * (long) 2048);
            }
            lastSector = sectorId;
            // A short final sector throws EOFException. It is caught below and the shared buffer
            // is returned as it stands.
            file.readFully(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return buffer;
        }
        return buffer;
    }

    @Override
    public int writeSector(int srcbuf, byte[] dstbuf, int dataLen) {
        return 0;
    }

    @Override
    public int writeSectorPart(int srcbuf, byte[] dstbuf, int dataLen) {
        return 0;
    }

    @Override
    public void writeSectorRaw(int srcbuf, byte[] dstbuf, int dataLen) {
    }

    @Override
    public void flushBuffer(byte[] vbuf, int size) {
    }
        
    @Override
    public void setBuffer(byte[] buf) {
    }
        
    @Override
    public int getWriteCount() {
       return 0; 
    }

    @Override
    public byte[] readSectorCopy(int sector_id) {
        // Returns the same shared buffer as readSector.
        return readSector(sector_id);
    }

	@Override
	public int writeSectorChecked(int dataPos, byte[] dst, int dataLen) {
		return 0; 
	}
}
