package aten.client;

import aten.DevicePort;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Menu entry tying a port to its menu item; only device is set by the constructor.
 */
class PortItem extends JMenuItem
{
	public DevicePort device = null;
	public Vector items = null;
	public String name = null;
	public String description = null;
	
	public PortItem(String name, Icon icon, DevicePort device)
	{
		super(name, icon);
		this.device = device;
	}
}
