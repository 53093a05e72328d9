package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.DialogUtil;

import java.io.File;

/**
 * Loads the decoding native library once per JVM. Native methods can only be called after
 * initLibrary has returned true.
 */
public class Decode {

    public static boolean loaded = false;
    private static String baseLibName = "iKVMDecode";
    private static String baseLibName64 = baseLibName + "64";
    private static String libVersionName = "iKVMDecode_V1.97";
    private static String libVersionName64 = libVersionName + "_64";
    public static boolean decoderInitialized = false;

    /**
     * Returns a versioned copy in the library directory. The file is extracted first unless a
     * readable copy larger than 1000 bytes already exists. The bundled name has no version, so
     * each version gets its own copy.
     */
    private static String prepareEnv(String nativeFilePath) {
        String lib = baseLibName;
        String versionlib = libVersionName;
        if (DialogUtil.is64Bit()) {
            lib = baseLibName64;
            versionlib = libVersionName64;
        }
        lib = System.mapLibraryName(lib);
        versionlib = System.mapLibraryName(versionlib);
        String userPath = DialogUtil.getLibraryDir();
        String fileName = userPath + versionlib;
        File nf = new File(fileName);
        if (nf.exists() && nf.canRead() && (nf.length() > 1000)) {
            return fileName;
        }
        boolean result = true;
        if (nativeFilePath == null) {
            result = DialogUtil.extractLibrary("./jni/" + lib, fileName);
        } else {
            result = DialogUtil.extractLibraryFromArchive(nativeFilePath, "jni/" + lib, fileName);
        }
        // This pause runs only after an extraction. The path is returned even if extraction
        // failed; the load error that follows is caught in initLibrary.
        DialogUtil.sleep(3000L);
        return fileName;
    }

    /**
     * OS type 14, any 64-bit JVM, or no native support makes initLibrary return false without
     * loading anything.
     */
    public static boolean notSupportDLL() {
        if (DialogUtil.getOsType() == 14) {
            return true;
        }
        if (DialogUtil.is64Bit()) {
            return true;
        }
        if (!DialogUtil.isNativeSupported()) {
            return true;
        }
        return false;
    }

    /**
     * Load errors are caught without a trace, so the return value is the only signal.
     */
    public static boolean initLibrary(String path) {
        if (loaded) {
            return true;
        }
        try {
            if (notSupportDLL()) {
                return false;
            }
            String LibFile = prepareEnv(path);
            System.load(LibFile);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * Only clears the flag; this does not unload the native library from the JVM.
     */
    public static void closeLibrary() {
        loaded = false;
    }

    /**
     * The flag is static, so initVideoDecoder runs at most once per JVM across all instances. It
     * is set before the native call, so a failing call is not retried.
     */
    public void initDecoder() {
        if (!decoderInitialized) {
            decoderInitialized = true;
            initVideoDecoder();
        }
    }

    public native void initVideoDecoder();

    public native void init(int thread_num);

    public native void close();

    public native void setCodec(int type);

    public native void SetQuality(int quality);

    public native void set444Mode(int b);

    public native void SetGrayScaleFlag(int b);

    public native int[] decodeJpegBlockVersion(int Version, int xPos, int yPos, byte[] buf, int iSize, int[] buffer444);

    public native int[] decodeWaveletBlockVersion(int Version, int mode, byte[] buf, int iSize, int[] result);
}
