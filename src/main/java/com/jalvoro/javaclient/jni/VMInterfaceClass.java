package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.ApplicationRegistry;
import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.VMData;
import com.jalvoro.javaclient.VMDataStruct;

import java.io.File;
import java.util.List;

/**
 * Bridge to the media native library for the drive and sector calls below. It is loaded at most
 * once per JVM through either loader.
 */
public class VMInterfaceClass {

    static boolean libraryLoaded = false;
    private static String baseLibName = "iMediaLib";
    private static String libVersionName = "iMediaLib_V2.0";
    /**
     * Fixed 4096-byte buffer for each instance; nothing here resizes it.
     */
    public byte[] dataBuffer = new byte[4096];

    /**
     * No 64-bit variant is chosen. Any readable existing copy is reused whatever its size, and
     * extraction always uses the given archive path.
     */
    private static String prepareLibraryPath(String nativeFilePath) {
        String lib = baseLibName;
        String versionlib = libVersionName;
        lib = System.mapLibraryName(lib);
        versionlib = System.mapLibraryName(versionlib);

        ApplicationRegistry.getLogger().log("User home:" + System.getProperty("user.home"));
        ApplicationRegistry.getLogger().log("User dir:" + System.getProperty("user.dir"));
        String userPath = DialogUtil.getLibraryDir();
        String fileName = userPath + versionlib;

        File of = new File(fileName);
        if (of.exists() && of.canRead()) {
            return fileName;
        }

        boolean result = DialogUtil.extractLibraryFromArchive(nativeFilePath, "jni/" + lib, fileName);
        ApplicationRegistry.getLogger().log("Extact result:" + result);

        return fileName;
    }

    /**
     * Errors from extraction or loading are caught, so callers only see false.
     */
    public static boolean loadLibrary(String nativeFilePath) {
        if (libraryLoaded) {
            return true;
        }

        try {
            String mediaLibFile = prepareLibraryPath(nativeFilePath);
            ApplicationRegistry.getLogger().log("Load library " + mediaLibFile);
            System.load(mediaLibFile);
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception ex) {
        }

        return libraryLoaded;
    }

    /**
     * Loads an explicit file instead of extracting one. It shares the flag with loadLibrary, so
     * once either loader succeeds the other returns true without loading.
     */
    public static boolean loadLibraryFromPath(String libPath) {
        if (libraryLoaded) {
            return true;
        }

        try {
            ApplicationRegistry.getLogger().log("Load library " + libPath);
            System.load(libPath);
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            System.out.println(e);
        } catch (Exception ex) {
            System.out.println(ex);
        }

        return libraryLoaded;
    }

    public native void reset();

    public native int isAllowDriveAccess(String drivename);

    public native int getVMNameList(int removable, List drivelList);

    public native int createVM(VMData vmd);

    public native void releaseVM(int fileId);

    public native void changeFileId(int orgId, int newId);

    public native int readSectorData(int secNo, int nSector, int sectorSize, VMDataStruct vm);

    public native void writeSectorData(int secNo, byte[] data, int iSecIndex, int nSector);

    public native void writeSectorParam(int nType, int iSecStart, int nSectorNum);
    
    public native boolean needWriteBack(int fileId);

    public native int usbSmartCardCmd(VMDataStruct vm);

    public native void sendUSBPing(byte[] data, int len, int index);

}
