package aten.client;

import aten.CC2000Agent.AgentPaths;
import aten.CC2000Agent.CC2000Agent;
import aten.OSDToolBar.OSDToolBar;
import aten.core.AppSettings;
import aten.core.ModeUpdater;
import aten.core.ViewerEventListener;
import aten.utils.CCModeStore;

import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.Rectangle;
import java.io.File;
import java.util.HashMap;

/**
 * Registry of the viewers (ModeUpdater per type) and receiver of their events; also decides
 * whether the agent's output goes to a log file.
 */
public class ErrorReporter implements ViewerEventListener
{
	private static ErrorReporter instance = null;
	private HashMap viewers = new HashMap();

	public static synchronized ErrorReporter getInstance()
	{
		if (instance == null)
			instance = new ErrorReporter();
		return instance;
	}

	public static boolean isEnabled()
	{
		return CC2000Agent.verbose;
	}

	public static File openLogFile()
	{
		return new File(AgentPaths.appDir, "CC2KAgent.log");
	}

	public ModeUpdater getViewer(int type)
	{
		return (ModeUpdater) viewers.get(type);
	}

	public void registerViewer(int type, ModeUpdater listener)
	{
		viewers.put(type, listener);
	}

	public void notifyOsdRect(Rectangle rect)
	{
		ModeUpdater viewer = getViewer(0);
		if (viewer != null)
			viewer.notifyOSDRect(rect);
	}

	public void logException(int code, Exception e)
	{
		DebugUtil.logException("viewer " + code, e);
	}

	public void forwardDongleEvent(int message, int data)
	{
		if (PortMenu.instance != null)
			PortMenu.instance.onPortSwitched(message, data);
	}

	public void onStatusChanged(int code, String message, String title)
	{
		OSDToolBar.getInstance().setSignalStatus(message, title);
	}

	public void reportError(int code, int messageId, String message)
	{
		DebugUtil.log("error " + code + "/" + messageId + ": " + message);
	}

	public void saveState(int code, String message)
	{
		CCModeStore.saveMode(AppSettings.modeSettings);
	}

	public void setOsdText(int type, String message, String title)
	{
		OSDToolBar.getInstance().setStatusText(message, title);
	}

	public void showOsdToolBar(int code, int blank)
	{
		OSDToolBar.getInstance().setVisible(blank == 0);
	}
}
