package aten.client;

import aten.CC2000Agent.DeviceClientManager;
import aten.CC2000Agent.PortBinding;
import aten.CC2000Agent.bytes.ByteKey;
import aten.ConnectionHandler;
import aten.DevicePort;

/**
 * Finds a port of the agent's port list by its dongle id, and builds the port menu's state
 * packet for a viewer.
 */
public class DevicePortLookup
{
	public static DevicePort findByDid(byte[] did)
	{
		PortBinding entry = (PortBinding) DeviceClientManager.getInstance().portsById.get(new ByteKey(did));
		if (entry == null)
			return null;
		return entry.getPort();
	}

	public static byte[] encode(ConnectionHandler handler)
	{
		return PortMenu.instance.buildStatePacket(handler);
	}
}
