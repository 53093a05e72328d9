package com.jalvoro.javaclient;

import com.jalvoro.javaclient.jni.VMInterfaceClass;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

public class VMBean {
    /**
     * Indexes follow the type codes: 0 and 1 are always listed, and 4 and 5 match the
     * getVMNameList calls.
     */
    private static final String[] driveTypeNames =
            {"ISO File", "Folder", "Local USB", "Drive", "Removable Disk", "SmartCard Reader"};
    boolean vmLoaded;
    private static VMBean instance = null;
    VMInterfaceClass vmInterface;
    PingListener pingCallback;
    FileTable fileSystem = null;
    int fileIdCounter = 0;

    private VMBean() {
        vmLoaded = false;
        fileSystem = null;
    }

    /**
     * vmInterface exists only after a successful load. Every use of it is therefore guarded by
     * isEnabled or isActive.
     */
    private void loadModule(String filename, boolean fullpath) {
        if (fullpath) {
            vmLoaded = VMInterfaceClass.loadLibraryFromPath(filename);
        } else {
            vmLoaded = VMInterfaceClass.loadLibrary(filename);
        }
        pingCallback = null;

        if (vmLoaded) {
            vmInterface = new VMInterfaceClass();
            vmInterface.reset();
        }
    }

    /**
     * With the native module, reset runs only when needWriteBack(-1) reports true. Without it,
     * local files are released only when a frame is given. fileSystem is cleared in every case.
     */
    public void closeVM(JFrame f) {
        if (vmLoaded == true) {
            if (vmInterface.needWriteBack(-1)) {
                TimedWaitDialog dialog = showUnmountDialog(f);
                vmInterface.reset();
                dialog.dispose();
            }
        } else {
            if (f != null) {
                if (fileSystem != null) {
                    fileSystem.close(f);
                }
            }
        }
        fileSystem = null;
    }

    /**
     * Created lazily and kept for the process lifetime.
     */
    public static VMBean getInstance() {
        if (instance == null) {
            instance = new VMBean();
        }
        return instance;
    }

    public boolean isEnabled() {
        return vmLoaded;
    }

    public boolean isActive() {
        return vmLoaded;
    }

    /**
     * Without the native module every file is allowed.
     */
    public boolean isFileAllowed(File f) {
        if (isEnabled()) {
            String path = f.getAbsolutePath();
            if (vmInterface.isAllowDriveAccess(path) > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A write flag of 2 gives the "Drive_W_" form that getDrivePath and isWritableDrive read back
     * with the prefix "Drive". Example: "C:\" gives "Drive_W_C:\", which maps back to "C:\" and
     * writable 1.
     */
    public void listDrives(List driveNameList) {
        if (isEnabled()) {
            File[] list = File.listRoots();
            for (int i = 0; i < list.length; i++) {
                String rootDrive = list[i].getAbsolutePath();
                int writeFlag = vmInterface.isAllowDriveAccess(rootDrive);
                if (writeFlag > 0) {
                    String shortName = "";
                    if (writeFlag == 2) {
                        shortName = "Drive_W_" + rootDrive;
                    } else {
                        shortName = "Drive" + rootDrive;
                    }
                    driveNameList.add(new VMNameData(rootDrive, shortName));
                }
            }
        }

        driveNameList.add(new VMNameData(getDriveTypeName(0), "ISO"));
        driveNameList.add(new VMNameData(getDriveTypeName(1), "Folder"));

        if (isEnabled()) {
            ArrayList list = new ArrayList();
            list.clear();
            int n;
            n = vmInterface.getVMNameList(4, list);
            for (int i = 0; i < n; i++) {
                String name = (String) list.get(i);
                driveNameList.add(new VMNameData(name, "Removable" + i));
            }
            list.clear();
            n = vmInterface.getVMNameList(5, list);
            for (int i = 0; i < n; i++) {
                String name = (String) list.get(i);
                driveNameList.add(new VMNameData(name, "SmartCard" + i));
            }
        }
    }

    public static String getDriveTypeName(int type) {
        if (type >= 0 && type < driveTypeNames.length) {
            return driveTypeNames[type];
        }
        return "";
    }

    /**
     * Only the length of prefix is used. A shortname shorter than prefix throws
     * StringIndexOutOfBoundsException.
     */
    public static String getDrivePath(String prefix, String shortname) {
        String tail = shortname.substring(prefix.length());

        if (tail == null) {
            return "";
        }

        if (tail.startsWith("_W_")) {
            return tail.substring("_W_".length());
        }
        return tail;
    }

    public static int isWritableDrive(String prefix, String shortname) {
        String tail = shortname.substring(prefix.length());
        if (tail == null) {
            return 0;
        }

        if (tail.startsWith("_W_")) {
            return 1;
        }
        return 0;
    }

    public void setFileSystem(FileTable param) {
        fileSystem = param;
    }

    /**
     * Returns the negative status from addEntry, -1 when no disk was created, and 0 on success; bps
     * and sector_count are filled in only on success.
     */
    private int createVmLocal(VMData vmdata) {
        ImageFileEntry fileEntry = new ImageFileEntry();
        fileEntry.setFileId(vmdata.fileid);

        if (vmdata.type == 1) {
            if (vmdata.mode == 1) {
                // For a folder the flags value is also the size used below. With 512-byte
                // sectors, 2147200000 / 512 gives 4193750 sectors.
                fileEntry.setFlags(2147200000);
                fileEntry.setMethod(6);
            } else {
                fileEntry.setFlags(2147200000);
                fileEntry.setMethod(5);

            }
            fileEntry.setPath(vmdata.path);
        } else if (vmdata.type == 0) {
            // Case-insensitive and with no dot required, so any path ending in "img" takes method
            // 2.
            if (vmdata.path.toLowerCase().endsWith("img")) {
                fileEntry.setMethod(2);
            } else {
                fileEntry.setMethod(7);
            }
            fileEntry.setImageName(vmdata.path);
        }

        int status = fileSystem.addEntry(fileEntry);

        if (status < 0) {
            return status;
        }

        VmDisk disk = fileSystem.getDisk(vmdata.fileid);
        if (disk == null) {
            return -1;
        }
        // bps
        vmdata.bps = disk.getInfo().sectorSize;
        // sector count
        vmdata.sector_count = fileEntry.getFlags() / disk.getInfo().sectorSize;

        return 0;
    }

    public int createVM(VMData vmdata) {
        if (isEnabled()) {
            return vmInterface.createVM(vmdata);
        } else {
            return createVmLocal(vmdata);
        }
    }

    public TimedWaitDialog showUnmountDialog(Frame f) {
        TimedWaitDialog dialog = new TimedWaitDialog(f, false, false);
        dialog.setMessage("Unmounting...");
        dialog.show();
        return dialog;
    }

    public void releaseVM(JFrame f,
                          int file_id) {
        if (isEnabled()) {
            if (vmInterface.needWriteBack(file_id)) {
                TimedWaitDialog dialog = showUnmountDialog(f);
                vmInterface.releaseVM(file_id);
                dialog.dispose();
            } else {
                vmInterface.releaseVM(file_id);
            }
        } else {
            fileSystem.releaseFile(f, file_id);
        }

    }

    public void changeFileId(int old_fileid, int new_fileid) {
        if (isEnabled()) {
            vmInterface.changeFileId(old_fileid, new_fileid);
        } else {
            fileSystem.changeFileId(old_fileid, new_fileid);
        }
    }

    /**
     * Returns null when the native read reports 0 or less, or when no disk exists. The parameter
     * shadows the fileSystem field, so the local branch reads from the table passed in.
     */
    public VMDataStruct readSector(int file_id, int sector_id, int sector_count, FileTable fileSystem) {
        if (isEnabled()) {
            VMDataStruct data = new VMDataStruct();
            // 2048 bytes per sector.
            data.buf = new byte[sector_count * 2048];
            data.startpos = 0;
            data.len = 0;
            if (vmInterface.readSectorData(file_id, sector_id, sector_count, data) > 0) {
                return data;
            }
        } else {

            VmDisk disk = fileSystem.getDisk(file_id);
            if (disk != null) {
                return disk.readSectors(sector_id, sector_count);
            }
        }

        return null;
    }

    public void writeSector(int file_id, byte data_buf[], int sector_id, int sector_count, FileTable fileTable) {
        if (isEnabled()) {
            vmInterface.writeSectorData(file_id, data_buf,sector_id,sector_count);
        } else {
            VmDisk disk = fileTable.getDisk(file_id);
            if (disk != null) {
                disk.writeSectors(data_buf, sector_id, sector_count);

            }
        }
    }

    public void writeSectorParam(int file_id, int sector_id, int sector_count, FileTable fTable) {
        if (isEnabled()) {
            vmInterface.writeSectorParam(file_id, sector_id, sector_count);
        } else {
            VmDisk disk = fTable.getDisk(file_id);
            if (disk != null) {
                disk.writeSectorParam(sector_id, sector_count);

            }
        }
    }

    /**
     * A fresh 2048-byte outbuf on every call. Returns 0 without touching data when the module is
     * not loaded.
     */
    public synchronized int usbSmartCardCommand(VMDataStruct data) {
        if (isEnabled()) {
            data.outbuf = new byte[2048];
            return vmInterface.usbSmartCardCmd(data);
        }
        return 0;
    }

    void sendUsbPing(PingListener ping, byte[] sendbuff, int len, int pos) {
        if (isActive()) {
            pingCallback = ping;
            vmInterface.sendUSBPing(sendbuff, len, pos);
        }
    }

    void runTest(String args[]) {
        VMBean uv = VMBean.getInstance();
        uv.loadModule(args[0], true);

        if (vmInterface == null) {
            return;
        }

        ArrayList list = new ArrayList();
        listDrives(list);
        for (int i = 0; i < list.size(); i++) {
            System.out.println(list.get(i));
        }

        if (args.length != 3) {
            return;
        }

        int type = Integer.parseInt(args[1]);
        String sourceName = args[2];

        VMData vmdata = new VMData();
        vmdata.type = type;
        vmdata.path = sourceName;
        vmdata.fileid = 1001;

        System.out.println("VM type: " + vmdata.type + ", path:" + vmdata.path);

        if (vmdata != null) {
            System.out.println("Create VM: " + vmdata.fileid);
            int status = vmInterface.createVM(vmdata);
            // The native createVM signals success with a positive status, unlike createVmLocal,
            // which returns 0.
            if (status > 0) {
                System.out.println("Create VM result: bps=" + vmdata.bps + ", sector_count=" + vmdata.sector_count);
                // 1001 becomes 1 here.
                int new_id = vmdata.fileid - 1000;
                vmInterface.changeFileId(vmdata.fileid, new_id);
                System.out.println("Change fileid: from " + vmdata.fileid + " to " + new_id);
                // read sectors
                int each_section = 64;
                // 64 reads of 64 sectors each cover sectors 0 to 4095, with 131072 bytes per
                // buffer; the loop stops at the first failure.
                for (int i = 0; i < 64; i++) {
                    System.out.println("Read sector " + (i * each_section) + ", size:" + each_section);
                    VMDataStruct data = new VMDataStruct();
                    data.buf = new byte[each_section * 2048];
                    data.startpos = 0;
                    data.len = 0;
                    int ret = vmInterface.readSectorData(new_id, i * each_section, each_section, data);
                    if (ret <= 0) {
                        System.out.println("Read failed");
                        break;
                    } else {
                        System.out.println("Read result:" + data.buf.length);

                    }
                }
                System.out.println("Release file:" + new_id);
                vmInterface.releaseVM(new_id);
            } else {
                System.out.println("createVM failed.");
            }
        } else {
            System.out.println("Not supported yet");
        }
    }

    public static void main(String args[]) throws IOException {
        if (args.length < 1) {
            System.out.println("Usage VMBean [module file] [type] [path]");
            DialogUtil.exit(1);
        }

        System.out.println("press Enter to continue");

        System.in.read();

        DialogUtil.init();

        VMBean.getInstance().runTest(args);
    }
}
