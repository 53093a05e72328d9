/*
 * Posted by main through invokeLater so that the event dispatch thread gets the same CrashHandler
 * as the main and scan threads. It does nothing else.
 */
package aten.CC2000Agent;

import com.jalvoro.javaclient.product.session.CrashHandler;
import com.jalvoro.javaclient.product.session.DebugUtil;

final class UiInitTask implements Runnable
{
	@Override
	public void run()
	{
		Thread thisThread=Thread.currentThread();
		DebugUtil.logMessage("registering thread on UEHandler.");
		thisThread.setUncaughtExceptionHandler(CrashHandler.create());
	}
};
