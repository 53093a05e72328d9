/*
 * Saves the CC-mode settings and the macro set to CCMode.dat, in the directory that holds the
 * application's code, and reads them back. saveMode first appends the temporary log to its final
 * log file and copies the on-screen keyboard state into the settings. It writes only when
 * needsSave finds a difference from savedMode or finds modified macros. loadMode checks the format
 * marker, restores cursorMode and the macros, and keeps a clone as the new savedMode baseline. All
 * state is static, so every caller shares one baseline and one cached directory.
 */
package aten.utils;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceClientManager;
import aten.OSDToolBar.OSDToolBar;
import aten.OSDToolBar.OnScreenKeyboard;
import aten.ViewerHost;
import aten.core.AppSettings;
import aten.core.CCModeSettings;

import com.jalvoro.javaclient.MacroManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Properties;

public class CCModeStore implements Serializable,Cloneable {
	/**
	 * The baseline from the last successful load. It stays null until then, which makes needsSave
	 * report true.
	 */
	public static CCModeSettings savedMode = null;
	private static String appDir = null;
	/**
	 * Any of three conditions forces a write: there is no baseline yet, the settings differ from
	 * the baseline by equals, or MacroManager reports its macros as modified.
	 */
	static boolean needsSave(CCModeSettings ccMode) {
		if (null == savedMode) {
			return true;
		}
		
		if (!savedMode.equals(ccMode)) {
			return true;
		}
		
		if (MacroManager.getInstance().isModified()) {
			return true;
		}
		return false;
	}
	
    /**
     * Returns false when no temporary log path is set or when any step throws. The copy runs in
     * 1024-byte chunks and is appended to the file named by CC2KSN.logfilename. The temporary file
     * is deleted only after both streams have closed.
     */
    public static boolean flushLogFile() {
        try {
            String str = OSDToolBar.logFilePath;
            if (str == null) {
                return false;
            }
            Properties properties = new Properties();
            // Viewer logging is switched off, with an empty file name, before the temporary file
            // is read and deleted.
            properties.put("Logfile.enable", "off");
            properties.put("Logfile.filename", "");
            properties.put("Logfile.conflict", "append");
            ViewerHost.viewer.changeParameters(properties);
            String strG = AppSettings.modeSettings.properties.getProperty("CC2KSN.logfilename");
            FileOutputStream fileOutputStream = new FileOutputStream(strG, true);
            byte[] bArr = new byte[1024];
            int length = 0;
            boolean first = true;
            FileInputStream fileInputStream = new FileInputStream(str);
            while (true) {
                int iRead = fileInputStream.read(bArr);
                length = iRead;
                if (iRead != -1) {
                	// The single newline is written only before the first chunk, so an empty
                	// temporary log appends nothing at all.
                	if (first) {
                		first = false;
                        fileOutputStream.write("\n".getBytes(), 0, 1);
                	}
                    fileOutputStream.write(bArr, 0, length);
                } else {
                    fileOutputStream.close();
                    fileInputStream.close();
                    new File(str).delete();
                    return true;
                }
            }
        } catch (Exception exception) {
            return false;
        }
    }
	
	public static boolean saveMode(CCModeSettings ccMode) {
		// The flush result is ignored, so a failed log copy does not stop the settings from being
		// saved.
		flushLogFile();
		int clientIndex = DeviceClientManager.getActiveClientIndex();
        // The keyboard state is copied in before needsSave runs, so a changed keyboard style or
        // offset alone is enough to trigger a write.
        if (OnScreenKeyboard.getInstance(clientIndex).isInitialized()) {
			ccMode.keyboardStyle = OnScreenKeyboard.getInstance(clientIndex).keyPanel.getPrimaryState();
			ccMode.keyboardOffset = OnScreenKeyboard.getInstance(clientIndex).keyPanel.getSecondaryState();
        }
		if (!needsSave(ccMode)) {
			// Nothing has changed, so the existing file is left alone and the call still reports
			// success.
			return true;				
		}
		try {
			ccMode.version = 0;
			ObjectOutputStream s = new ObjectOutputStream(new FileOutputStream(new File(getAppDir(),"CCMode.dat")));

			// file format marker, checked again by loadMode
			s.writeInt(31);
			s.writeObject(ccMode);
			// The macros follow the settings object in the same stream, in the order that loadMode
			// reads them back.
			MacroManager.getDefaultInstance(clientIndex).writeMacros(s);
			s.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;		
	}
	
	/**
	 * Caches the absolute path of the parent of CC2000Agent's code-source location. For a jar,
	 * that parent is the folder that contains the jar. If the lookup fails, the cache stays null
	 * and the lookup is tried again on the next call. Meanwhile new File(null, name) resolves
	 * CCMode.dat against the working directory.
	 */
	private static String getAppDir() {
		if (null != appDir) {
			return appDir;
		}
        try {
        	appDir = new File(CC2000Agent.class.getProtectionDomain().
        					getCodeSource().getLocation().toURI()).getParentFile().getAbsolutePath();
        }
        catch (Exception e) {
			e.printStackTrace();
        }
		return appDir;
	}
	
	public static CCModeSettings loadMode(boolean permanent) {
		CCModeSettings result = null;
		Object o = null;
		try {
			ObjectInputStream s = new ObjectInputStream(new FileInputStream(new File(getAppDir(),"CCMode.dat")));
			int fmt = s.readInt();
			// A wrong marker returns fresh defaults without reading the macros or touching
			// savedMode.
			if (fmt != 31) {
				result = new CCModeSettings();			
				return result;
			}
			o = s.readObject();
			result = (CCModeSettings)o;
			result.version = 0;
			// The loaded cursor mode is pushed into OSDToolBar before the macros are read.
			OSDToolBar.cursorMode = result.cursorMode;
			MacroManager.getInstance().readMacros(s);
			s.close();
	        // The baseline is a clone, so later edits to the returned object still count as
	        // differences in needsSave.
	        savedMode = (CCModeSettings)result.clone();
		} catch (Exception e) {
			// A missing or unreadable file, or a failed macro read, falls back to the default
			// macros. A settings object that was already cast before the failure is still
			// returned.
			MacroManager.getInstance().initDefaultMacros();
		}
		// Null here means the settings object could not be read at all.
		if (null == result) {
			result = new CCModeSettings();
		}
		return result;				
	}
}
