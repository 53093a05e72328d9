package aten.SNSettings;

import aten.core.AppSettings;

import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * Terminal settings of the serial console viewer: the log file that the terminal session log is
 * appended to (property CC2KSN.logfilename of the mode settings).
 */
public class SettingsDialog
{
	private static SettingsDialog instance = null;

	public static synchronized SettingsDialog getInstance()
	{
		if (instance == null)
			instance = new SettingsDialog();
		return instance;
	}

	public void display(boolean visible)
	{
		if (!visible)
			return;
		Properties p = AppSettings.modeSettings.properties;
		Object name = JOptionPane.showInputDialog(null, "Log file:", "Terminal Settings", JOptionPane.PLAIN_MESSAGE, null, null,
				p.getProperty("CC2KSN.logfilename", ""));
		if (name != null)
			p.put("CC2KSN.logfilename", name);
	}
}
