/*
 * Callbacks from a viewer: dongle events, status, errors, saved state, OSD text and toolbar, plus
 * registering a ModeUpdater under a type.
 */
package aten.core;

public interface ViewerEventListener
{
	void forwardDongleEvent(int message, int data);
	void onStatusChanged(int code, String message, String title);	
	void reportError(int code, int messageId, String message);	
	void saveState(int code, String message);
	void setOsdText(int type, String message, String title);	
	void registerViewer(int type, ModeUpdater listener);
	void showOsdToolBar(int code, int blank);
}
