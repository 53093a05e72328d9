package com.jalvoro.javaclient;

import java.util.Arrays;
import java.util.List;

/**
 * Joins the virtual media dialog, the session's product and VMBean: start hands the chosen media
 * to the product (handleData 1), close stops them (2), and send serves the product's disk
 * requests (3 read, 4 write range, 5 write data) from the local disks of the struct's FileTable.
 */
public class VMManager {
    private static VMManager instance;
    ApplicationFrame owner;
    boolean active;

    public static VMManager getInstance() {
        if (instance == null) {
            instance = new VMManager();
        }
        return instance;
    }

    public void setOwner(ApplicationFrame owner) {
        this.owner = owner;
    }

    public boolean isHighSpeedSupported() {
        return false;
    }

    public ExtraDeviceList getExtraDevices() {
        VMDataStruct ds = new VMDataStruct();
        owner.getHandler().handleData(6, ds);
        return ds.devices;
    }

    /**
     * Returns the product's code: 0 started, 1 in use, other values failed.
     */
    public int start(List list, boolean disableHighSpeed) {
        VMDataStruct ds = new VMDataStruct();
        for (int i = 0; i < list.size(); i++) {
            ((VMData) list.get(i)).fileid = i;
        }
        ds.vmlist = list;
        ds.disableHighSpeed = disableHighSpeed;
        // Active before the product starts, since its reader may ask for sectors at once.
        active = true;
        int rc = owner.getHandler().handleData(1, ds);
        active = rc == 0;
        return rc;
    }

    public boolean isActive() {
        return active;
    }

    public void close() {
        active = false;
        owner.getHandler().handleData(2, null);
        VMBean.getInstance().closeVM(owner);
    }

    public VMDataStruct send(int op, VMDataStruct ds) {
        VMBean bean = VMBean.getInstance();
        switch (op) {
            case 3:
                return bean.readSector(ds.did, ds.sector_id, ds.sector_count, ds.netfilesys2);
            case 4:
                bean.writeSectorParam(ds.did, ds.sector_id, ds.sector_count, ds.netfilesys2);
                break;
            case 5:
                bean.writeSector(ds.did, Arrays.copyOfRange(ds.buf, ds.startpos, ds.startpos + ds.len),
                        ds.sector_id, ds.sector_count, ds.netfilesys2);
        }
        return ds;
    }
}
