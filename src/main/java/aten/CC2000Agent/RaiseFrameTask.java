package aten.CC2000Agent;

import com.jalvoro.javaclient.RemoteViewerFrame;

import java.awt.Frame;

class RaiseFrameTask implements Runnable
{
	final DeviceSession owner;
	
	RaiseFrameTask(DeviceSession owner) {
		this.owner = owner;
	}

	public void run()
	{
		RemoteViewerFrame.findInstance(owner.deviceIndex).hostWindow.toFront();
		RemoteViewerFrame.findInstance(owner.deviceIndex).hostWindow.setState(Frame.NORMAL);
	 
 		RemoteViewerFrame.findInstance(owner.deviceIndex).hostWindow.repaint();
	};
};
