package aten.component;

import aten.CC2000Agent.DeviceClientManager;
import aten.OSDToolBar.OSDToolBar;
import aten.utils.CCModeStore;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeviceMenuActionListener implements ActionListener {
	final FrameManager frameManager;

	DeviceMenuActionListener(FrameManager frameManager) {
		this.frameManager = frameManager;
	}

	public void actionPerformed(ActionEvent e) {
		// The mode is saved before the port and credentials change. The port and credentials must
		// be set before connectByDongleId starts the connection.
		CCModeStore.saveMode(OSDToolBar.sharedSettings);
		DeviceMenuItem item = (DeviceMenuItem) e.getSource();

		// A decorated main frame passes its position on to rootFrame.
		if (!frameManager.mainFrame.isUndecorated()) {
			frameManager.rootFrame.setLocation(frameManager.mainFrame
					.getLocation());
		}

		DeviceClientManager.getInstance().setScreenSettings(
				frameManager.toolBar.saveState());
		DeviceClientManager.getInstance().setCredentials(item.hostName,
				item.sessionKey);

		frameManager.setStatusText("Connecting " + item.device.portName + " ...");

		DeviceClientManager.getInstance().connectByDongleId(item.device.dongleId, null);
	}

}
