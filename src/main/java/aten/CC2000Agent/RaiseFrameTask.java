package aten.CC2000Agent;

import com.jalvoro.javaclient.ApplicationFrame;

import java.awt.Frame;

class RaiseFrameTask implements Runnable
{
	final DeviceSession owner;
	
	RaiseFrameTask(DeviceSession owner) {
		this.owner = owner;
	}

	public void run()
	{
		ApplicationFrame.findInstance(owner.deviceIndex).hostWindow.toFront();
		ApplicationFrame.findInstance(owner.deviceIndex).hostWindow.setState(Frame.NORMAL);
	 
 		ApplicationFrame.findInstance(owner.deviceIndex).hostWindow.repaint();
	};
};
