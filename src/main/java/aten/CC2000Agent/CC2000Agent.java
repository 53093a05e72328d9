/*
 * Starts the agent. It forces an English locale, reads args[0] as the startup address, an optional
 * args[1] as the config path and an optional args[2] to enable simulation. It installs crash
 * handlers on the main and event threads, creates the shared FrameManager and initializes
 * AgentPaths. It then redirects stdout and stderr, and outside simulation asks AgentClient to send
 * the local address. launchMainWindow later shows the device list and starts the device
 * connection.
 */
package aten.CC2000Agent;

import aten.ByteUtil;
import aten.AppState;
import aten.component.FrameManager;
import aten.utils.KeyDispatcher;

import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.KeyboardFocusManager;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class CC2000Agent
{
	public static FrameManager frameManager = null;
	static Vector pendingMessages = new Vector();
	static HashMap cache = new HashMap();
	public static boolean verbose= false;
	/**
	 * Read by AgentDevicePort.parse to choose the record layout.
	 */
	public static boolean simulationMode= false;
	private static FileOutputStream logStream = null;
	private static String startupPath = "";

	public static void log(Object obj) {
		DebugUtil.logMessage(String.valueOf(obj));
	}

	/**
	 * Shows the current device list, starts the connection and registers a global key dispatcher.
	 * Any exception is only logged.
	 */
	public static void launchMainWindow() {
		log("launchWindow 1");
		log("launchWindow 2");
		try {
			frameManager.showDevices(DeviceClientManager.getInstance().getDeviceList());
			DeviceClientManager.getInstance().startConnection();
			KeyDispatcher keyDispatcher = new KeyDispatcher();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		} catch (Exception e) {
			log(ByteUtil.formatException(e));
		}
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		Locale.setDefault(Locale.ENGLISH);
		// args[0] is required, so launching with no arguments throws here.
		startupPath = args[0];
		if (args.length >= 2) {
			AgentPaths.configPath = args[1];
		}
		Thread thisThread=Thread.currentThread();
		thisThread.setName("main");
		DebugUtil.logMessage("registering thread on UEHandler.");
		thisThread.setUncaughtExceptionHandler(CrashHandler.create());
		// UiInitTask gives the event dispatch thread the same crash handler as this thread.
		SwingUtilities.invokeLater(new UiInitTask());
		DebugUtil.logMessage("start agent: " + startupPath);
		DebugUtil.logMessage("default charset: " + Charset.defaultCharset().displayName());
		frameManager = new FrameManager(0);
		AgentPaths.ensureInitialized();
        try {
        	// When ErrorReporter is enabled, both streams go to its log file. Otherwise all output
        	// is discarded, and if redirection fails main stops here.
        	if (aten.client.ErrorReporter.isEnabled()) {
        		PrintStream errorLog = new PrintStream(aten.client.ErrorReporter.openLogFile());
        		System.setErr(errorLog);
        		System.setOut(errorLog);
        	}else {
        		PrintStream ps = new PrintStream(new NullOutputStream());
        		System.setOut(ps);
        		System.setErr(ps);
        	}
		} catch (Exception e2) {
			e2.printStackTrace();
			log("Exception: "+e2.getMessage());
			return;
		}
		// Integer.MAX_VALUE serves as the global timeout while connecting.
		AppState.timeoutMs = Integer.MAX_VALUE;
		frameManager.setStatusText("Connecting...");
		log(System.getProperty("java.io.tmpdir"));
		if (args.length >= 3) {
			String type = args[2];
			// Only "1", compared case-insensitively, enables simulation, and any other value
			// leaves it off.
			if (type.equalsIgnoreCase("1")) {
				CC2000Agent.simulationMode=true;
			} 
		}
		if (!CC2000Agent.simulationMode)
		{
			// Hands control to AgentClient for the given address. In simulation mode main simply
			// returns after setting the status text.
			AgentClient.getInstance(args[0]).sendLocalAddress();
			if (1 == 1)
				return;
		}
	}
}
