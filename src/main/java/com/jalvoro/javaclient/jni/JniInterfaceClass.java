package com.jalvoro.javaclient.jni;

import com.jalvoro.javaclient.ApplicationRegistry;
import com.jalvoro.javaclient.DialogUtil;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.io.File;

/**
 * Keyboard hook bridge. processKey turns raw key reports into KeyEvents and dispatches them to
 * hookComponent.
 */
public class JniInterfaceClass {

    Component hookComponent;
    static boolean libraryLoaded = false;
    private static String baseLibName = "iKVMLib";
    private static String baseLibName64 = baseLibName + "64";
    private static String libVersionName = "iKVMLib_V1.5";
    private static String libVersionName64 = libVersionName + "_64";
    private boolean hookEnabled = false;

    /**
     * A 64-bit JVM is accepted only when native support is reported; otherwise this returns null
     * and nothing is loaded. Any existing non-empty copy is reused as it is.
     */
    private static String prepareEnv(String nativeFilePath) {
        String lib = baseLibName;
        String versionlib = libVersionName;
        if (DialogUtil.is64Bit()) {
            if (!DialogUtil.isNativeSupported()) {
                return null;
            }
            lib = baseLibName64;
            versionlib = libVersionName64;
        }

        lib = System.mapLibraryName(lib);
        versionlib = System.mapLibraryName(versionlib);
        ApplicationRegistry.getLogger().log("User home:" + System.getProperty("user.home"));
        ApplicationRegistry.getLogger().log("User dir:" + System.getProperty("user.dir"));
        String userPath = DialogUtil.getLibraryDir();
        String fileName = userPath + versionlib;

        File of = new File(fileName);
        if (of.exists() && of.canRead() && (of.length() > 0)) {
            return fileName;
        }

        boolean result = true;
        if (nativeFilePath == null) {
            result = DialogUtil.extractLibrary(lib, fileName);
        } else {
            result = DialogUtil.extractLibraryFromArchive(nativeFilePath, "jni/" + lib, fileName);
        }
        ApplicationRegistry.getLogger().log("Extact result:" + result);

        return fileName;
    }

    public static boolean notSupportHook() {
        if (DialogUtil.getOsType() == 14) {
            return true;
        }
        return false;
    }

    /**
     * registerHook runs right after loading and before the flag is set. If it throws, the flag
     * stays false.
     */
    public static boolean initLibrary(String path) {
        if (libraryLoaded) {
            return true;
        }
        try {
            if (notSupportHook()) {
                return false;
            }
            String LibFile = prepareEnv(path);
            if (LibFile != null) {
                ApplicationRegistry.getLogger().log("Load library " + LibFile);
                System.load(LibFile);
                JniInterfaceClass.registerHook();
                libraryLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return libraryLoaded;
    }

    /**
     * unregisterHook is only called when the library was loaded, since the native method is
     * unavailable otherwise.
     */
    public static void closeLibrary() {
        if (libraryLoaded) {
            JniInterfaceClass.unregisterHook();
        }
        libraryLoaded = false;
    }

    public void setHookComponent(Component comp) {
        this.hookComponent = comp;
    }

    /**
     * Rebuilds a key event from a raw report. Special codes are remapped, and keys that only
     * report a press get a synthetic release.
     */
    public void processKey(int keyCode, boolean pressed, int modifiers, int location) {
        int eventId = KeyEvent.KEY_RELEASED;
        if (pressed) {
            eventId = KeyEvent.KEY_PRESSED;
        }
        // remap special key codes reported by the native hook
        if (keyCode == KeyEvent.VK_WINDOWS) {
            // Locations 2 and 3 are KeyEvent.KEY_LOCATION_LEFT and KEY_LOCATION_RIGHT, so each
            // Windows key gets its own code.
            if (location == 2) {
                keyCode = 18177;
            } else if (location == 3) {
                keyCode = 18178;
            }
        } else if (keyCode == 292) {
            keyCode = 18193;
        } else if (keyCode == 293) {
            keyCode = 18182;
        } else if (keyCode == 262) {
            keyCode = 18194;
            eventId = KeyEvent.KEY_PRESSED;
        } else if (keyCode == 263) {
            eventId = KeyEvent.KEY_PRESSED;
        }

        // Old-style masks are turned into the extended DOWN_MASK form. ALT_GRAPH and META are
        // already tested in that form.
        int currModifiers = modifiers,
                newModifiers = 0;
        if ((currModifiers & KeyEvent.ALT_MASK) != 0) {
            newModifiers |= KeyEvent.ALT_DOWN_MASK;
        }
        if ((currModifiers & KeyEvent.ALT_GRAPH_DOWN_MASK) != 0) {
            newModifiers |= KeyEvent.ALT_GRAPH_DOWN_MASK;
        }
        if ((currModifiers & KeyEvent.SHIFT_MASK) != 0) {
            newModifiers |= KeyEvent.SHIFT_DOWN_MASK;
        }
        if ((currModifiers & KeyEvent.CTRL_MASK) != 0) {
            newModifiers |= KeyEvent.CTRL_DOWN_MASK;
        }
        if ((currModifiers & KeyEvent.META_DOWN_MASK) != 0) {
            newModifiers |= KeyEvent.META_DOWN_MASK;
        }

        // The high bits 0xa5000000 are set on every synthesized event, including the paired
        // releases below.
        currModifiers = 0xa5000000 | newModifiers;
        KeyEvent keyEvent = new KeyEvent(hookComponent, eventId, System.currentTimeMillis(),
                currModifiers, keyCode, '\0', location);
        // The event is still built when no component is set, but it is then dropped.
        if (this.hookComponent != null) {
            this.hookComponent.dispatchEvent(keyEvent);
        }

        // these keys only report a press, so a release follows right away
        if ((keyCode == 18194) || (keyCode == 263)) {
            currModifiers |= 0xa5000000;
            keyEvent = new KeyEvent(hookComponent, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
                    currModifiers, keyCode, '\0', location);
            if (this.hookComponent != null) {
                this.hookComponent.dispatchEvent(keyEvent);
            }
        }
        // Code 242 reported as pressed gets an immediate release through recursion. The recursion
        // stops because pressed is false on that call.
        if ((keyCode == 242) && (pressed)) {
            processKey(keyCode, false, currModifiers, location);
        }
    }

    public native void setCatchSystemKey(boolean bCatch);

    public native int setKeyHook(boolean enable);

    public native void setKeyLed(boolean bCapsLock, boolean bNumLock, boolean bScrollLock);

    public static native void registerHook();

    public static native void unregisterHook();
}
