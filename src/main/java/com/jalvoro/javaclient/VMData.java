package com.jalvoro.javaclient;

/**
 * One medium chosen in the virtual media dialog. Type: 0 image file, 1 folder, 2 extra device,
 * 3 drive, 4 removable, 5 smart card; mode bit 0 enables write.
 */
public class VMData {
    public int type;
    public String path;
    public int mode;
    public int index = -1;
    public boolean able2Write;
    public int fileid;
    public int bps;
    public int sector_count;
}
