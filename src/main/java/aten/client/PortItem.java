package aten.client;

import aten.DevicePort;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu entry tying a port to its menu item; only port is set by the constructor.
 */
class PortItem extends JMenuItem
{
	public DevicePort port = null;
	public Vector ports = null;
	public String slot = null;
	public String deviceId = null;
	
	public PortItem(String name, Icon icon, DevicePort device)
	{
		super(name, icon);
		this.port = device;
	}
}
