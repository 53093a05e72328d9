/*
 * Uncaught-exception handler that passes each throwable to DebugUtil.logException with the prefix
 * "UException:". Instances can only be obtained through create().
 */
package com.jalvoro.javaclient.product.session;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static CrashHandler create() {
        return new CrashHandler();
    }

    private CrashHandler() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        DebugUtil.logException("UException:", error);
    }
}
