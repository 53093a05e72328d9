package com.jalvoro.javaclient;

import java.util.List;

/**
 * Data structure exchanged with the VM interface.
 */
public class VMDataStruct {
    public byte[] buf;
    public int startpos;
    public int len;

    public int did;
    public int sector_id;
    public int sector_count;

    public List vmlist;
    public FileTable netfilesys2;

    public byte dongle;
    public byte cmd;
    public byte sdata1;
    public byte sdata2;
    public byte cdata1;
    public byte cdata2;

    public byte param1;
    public byte param2;
    public byte param3;

    public int resourceid;
    public ExtraDeviceList devices;

    public byte token;
    public byte usb_addr;
    public byte usb_epn;
    public byte res;

    public byte polling_flag;
    public byte outbuf[];

    public boolean disableHighSpeed = false;

    /**
     * cdata1 is the high byte and cdata2 the low byte, masked against sign extension. Example:
     * 0x01 and (byte)0xFF give 511.
     */
    public int getClientData() {
        int v;
        v = ((cdata1 & 0xFF) << 8) | (cdata2 & 0xFF);
        return v;
    }

    /**
     * Logs through the application registry; nothing is changed.
     */
    public void trace() {
        //debug
        ApplicationRegistry.getLogger().log("Dongle:" + dongle + ", cmd: " + cmd + ", did:" + did
                + ", secid:" + sector_id + ", seccount:" + sector_count);

        ApplicationRegistry.getLogger().log("sdata1:" + sdata1 + ", sdata2:" + sdata2 + ", cdata1:"
                + cdata1 + ", cdata2:" + cdata2);

    }

}
