/*
 * Runs a background loop that, once signaled, repeatedly asks DeviceClientManager to select the
 * next port after currentPort. It paces itself by waiting scanIntervalMs between selections and
 * logs each chosen index. The signaled flag comes from SignalThread, and the thread's own monitor
 * is used for both waiting and pacing.
 */
package aten.CC2000Agent;

import aten.CC2000Agent.bytes.SignalThread;

import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;

public class AutoScanThread extends SignalThread
{
  private int scanIntervalMs = 200;
  private PortBinding currentPort = null;
  public boolean autoScanEnabled = false;
  public boolean stopped = false;

  public void run()
  {
	  Thread thisThread=Thread.currentThread();
	  thisThread.setName("ascan");
	  DebugUtil.logMessage("registering thread on UEHandler.");
	  thisThread.setUncaughtExceptionHandler(CrashHandler.create());
	  // The loop never ends. stopped only suppresses port selection, while the thread keeps
	  // cycling.
	  while (true) {
	      synchronized (this) {
	        // Blocks until signaled is true, rechecking after every wakeup.
	        while (!signaled) {
	          try {
	            wait();
	          } catch (Exception e) {
	            e.printStackTrace();
	          }
	        }
	      }

	      try {
			synchronized (this) {
				if (signaled && !stopped) {
					// Passing the previous port lets the manager continue the rotation from it. A
					// null result is logged as index -1.
					currentPort = DeviceClientManager.getInstance().selectPort(currentPort);
					int i=-1;
					if (currentPort != null) {
						i=currentPort.getIndex();
					}
					DebugUtil.logMessage(String.format(" auto scan port: %d  nInterval:%d",
							i ,
						this.scanIntervalMs));
				}
				// The timed wait releases the monitor between scans, so a notify from another
				// thread holding it can end the pause early.
				wait(this.scanIntervalMs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
  }

  public void setCurrentPort(PortBinding port) {
    this.currentPort = port;
  }

  public PortBinding getCurrentPort() {
    return this.currentPort;
  }

  /**
   * The value is in milliseconds and takes effect at the next wait.
   */
  public void setScanInterval(int vv) {
    this.scanIntervalMs = vv;
  }
}
