package com.jalvoro.javaclient;

import com.jalvoro.javaclient.product.session.DebugUtil;

/**
 * Debug log of the viewer panels; each line names the session that set itself last.
 */
public class GlobalLog {
    private static final GlobalLog logger = new GlobalLog();
    private static int sessionIndex;

    public static void setSessionIndex(int index) {
        sessionIndex = index;
    }

    public static GlobalLog getLogger() {
        return logger;
    }

    public void debug(String message) {
        DebugUtil.log(sessionIndex + ": " + message);
    }
}
