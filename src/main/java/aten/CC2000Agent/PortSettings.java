/*
 * Holds a per-session copy of the global AppState values, created in the DeviceSession constructor
 * and written back by DeviceSession.applySettings. The constructor first resets every field to
 * null or -1, then overwrites all but the menu and panel fields from appState, so only those six
 * keep their reset values. Arrays and objects are copied by reference, so changes inside channels,
 * key or the blobs show through in both places.
 */
package aten.CC2000Agent;

import aten.AppState;
import aten.ConnectionInfo;

import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;

class PortSettings {

	Object tag;
	String host;
	byte[] key;
	String name;
	String model;
	String label;
	String version;
	byte[][][] channels;
	byte[] configBlob;
	byte[] statusBlob;
	byte[] extraBlob;
	int timeoutMs;
	/**
	 * These menu and panel fields are set only to null in the constructor and are never copied
	 * from appState.
	 */
	private JMenu menu;
	private JPanel toolPanel;
	private JPanel mainPanel;
	private JPanel statusPanel;
	private JPanel sidePanel;
	private JPanel bottomPanel;
	String devName;
	String deviceIdText;
	String portIdText;
	String ipText;
	int portNumber;
	String[] paths;
	String location;
	int width;
	int height;
	int posX;
	ConnectionInfo view;
	int posY;
	final DeviceSession owner;
	
	public PortSettings(DeviceSession owner, AppState appState) {
		this.owner = owner;
		tag =null;
		host =null;
		key =null;
		name =null;
		model =null;
		label =null;
		version =null;
		channels =null;
		configBlob =null;
		statusBlob =null;
		extraBlob =null;
		timeoutMs=-1;
		menu =null;
		toolPanel =null;
		mainPanel =null;
		statusPanel =null;
		sidePanel =null;
		bottomPanel =null;
		devName =null;
		deviceIdText =null;
		portIdText =null;
		ipText =null;
		portNumber=-1;
		paths =null;
		location =null;
		width=-1;
		height=-1;
		posX=-1;
		view =null;
		posY=-1;
		tag=appState.tag;
		host=appState.host;
		key=appState.key;
		name=appState.name;
		model=appState.model;
		label=appState.label;
		version=appState.version;
		channels=appState.channels;
		configBlob=appState.configBlob;
		statusBlob=appState.statusBlob;
		extraBlob=appState.extraBlob;
		timeoutMs=appState.timeoutMs;
		devName=appState.devName;
		deviceIdText=appState.deviceIdText;
		portIdText=appState.portIdText;
		ipText=appState.ipText;
		portNumber=appState.portNumber;
		paths=appState.paths;
		location=appState.location;
		width=appState.width;
		height=appState.height;
		posX=appState.posX;
		view=appState.view;
		posY=appState.posY;
	}

}
