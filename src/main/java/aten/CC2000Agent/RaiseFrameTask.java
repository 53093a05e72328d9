/*
 * Runs on the event thread after DeviceSession.setActiveAndNotify activates a session. It brings
 * the session's top frame to the front, restores it from minimized and repaints it. Each step
 * calls findTopFrame again, which for ViewerHost clients also re-saves the title option.
 */
package aten.CC2000Agent;

import java.awt.Frame;

class RaiseFrameTask implements Runnable
{
	final DeviceSession owner;
	
	RaiseFrameTask(DeviceSession owner) {
		this.owner = owner;
	}

	public void run()
	{
		owner.findTopFrame().toFront();
		owner.findTopFrame().setState(Frame.NORMAL);
	 
 		owner.findTopFrame().repaint();
	};
};
