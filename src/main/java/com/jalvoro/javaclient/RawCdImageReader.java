package com.jalvoro.javaclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RawCdImageReader implements RemoteStorage {

    RandomAccessFile file;
    byte[] buffer = new byte[3072];

    /**
     * The 12-byte sync field that starts each raw sector. Byte 15 of the header holds the mode.
     */
    private final byte[] cdSyncPattern = new byte[] {
        0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00
    };

    int dataOffset;
    int trailerSize;
    int rawSectorSize;

    long fileLength;

    public RawCdImageReader() {
    }

    @Override
    public long open(ImageInfo imageInfo, String absolutePath, int filesystemFlags) {
        try {
            file = new RandomAccessFile(absolutePath, "r");
            fileLength = file.length();

            // read the start of the first sector to determine the data offset
            file.readFully(buffer, 0, 16);

            // check for sync pattern at the beginning of the file
            boolean firstSectorContainsSyncPattern = true;
            for (int i = 0; i < cdSyncPattern.length; i++) {
                if (cdSyncPattern[i] != buffer[i]) {
                    firstSectorContainsSyncPattern = false;
                    break;
                }
            }

            if (!firstSectorContainsSyncPattern) {
                // no sync header
                dataOffset = 8;
                trailerSize = 280;
                rawSectorSize = 2336;
            } else {
                switch (buffer[15]) {
                    case 1:
                        dataOffset = 16;
                        trailerSize = 288;
                        rawSectorSize = 2352;
                        break;
                    case 2:
                        dataOffset = 24;
                        trailerSize = 280;
                        rawSectorSize = 2352;
                        break;
                    default:
                        // Unknown mode, same code as an I/O failure.
                        return -2;
                }
            }

            return getCapacity();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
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
        // Counts whole raw sectors only, at 2048 user bytes each. Example: 100 sectors of 2352
        // bytes give 204800.
        return (fileLength / rawSectorSize) * 2048L;
    }

    @Override
    public byte[] readSector(int sectorId) {
        // Skips the header so that only the 2048 user bytes are read.
        long pos = ((long) sectorId * rawSectorSize) + dataOffset;
        try {
            file.seek(pos);
            file.readFully(buffer, 0, 2048);
        } catch (IOException e) {
            e.printStackTrace();
            // The returned array is this reader's own buffer. The next read overwrites it, and on
            // an I/O error it is returned as it stands.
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
