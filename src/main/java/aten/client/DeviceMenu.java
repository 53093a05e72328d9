package aten.client;

import aten.DevicePort;

import java.util.Vector;

import javax.swing.JMenu;

/**
 * Port-list submenu of a blade port; holds the blade's DevicePort and the slot group.
 */
class DeviceMenu extends JMenu
{
	public DevicePort device = null;
	public Vector ports = null;

	public DeviceMenu(String name, DevicePort device)
	{
		super(name);
		this.device = device;
	}
}
