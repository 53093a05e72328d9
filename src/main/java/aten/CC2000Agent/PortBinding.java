/*
 * Links an AgentDevicePort with an optional PreviewCell and a DeviceSession2, and registers itself
 * back on the port and the listener when created. It keeps its own copy of the port's dongleId as
 * port data, which DeviceSession2 reads when it extends the connection id.
 */
package aten.CC2000Agent;

import aten.component.PreviewCell;

public class PortBinding {
	private AgentDevicePort port = null;
	private PreviewCell listener = null;
	private DeviceSession2 session = null;
	private int index = -1;
	private byte[] portData = null;

	public PortBinding(AgentDevicePort port, PreviewCell listener) {
		this.port = port;
		this.listener = listener;
    port.setBinding(this);
		if (listener != null)
			listener.setSource(this);
		// The array is copied, so later changes to the port's array don't alter this binding's
		// data; it stays null when the port has no dongleId.
		if( port.dongleId != null ) {
			this.portData = new byte[port.dongleId.length];
			System.arraycopy( port.dongleId, 0, this.portData, 0, port.dongleId.length );
		}
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return (this.index);
	}

	public void setListener(PreviewCell listener) {
		this.listener = listener;
	}

	public PreviewCell getListener() {
		return (this.listener);
	}

	public AgentDevicePort getPort() {
		return (this.port);
	}

	public void setSession(DeviceSession2 s) {
		this.session = s;
		// The session is also handed to the port, so the binding and the port refer to the same
		// session.
		this.port.setSession(s);
	}

	public DeviceSession2 getSession() {
		return (this.session);
	}

	public byte[] getPortData(){
		return portData;
	}
}
