/*
 * Menu item that carries a device port, host name and session key for the device menu's click
 * handler to read.
 */
package aten.component;

import aten.DevicePort;

import javax.swing.Icon;
import javax.swing.JMenuItem;

public class DeviceMenuItem extends JMenuItem {
	public DevicePort device = null;

	public String hostName = null;

	public String sessionKey = null;

	public DeviceMenuItem(String text, Icon icon, DevicePort device) {
		super(text, icon);
		this.device = device;
	}

}
