package com.jalvoro.javaclient;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import com.jalvoro.javaclient.product.session.DebugUtil;

/**
 * Per-session registry of the viewer's windows and device settings; the settings and the
 * product description are the session's AppContext ones.
 */
public class ApplicationRegistry {

    private static final Map<Integer, ApplicationRegistry> entries = new HashMap<Integer, ApplicationRegistry>();

    private final int id;
    private final Vector components = new Vector();
    private MessageBoardDialog messageBoard;
    private int sourceIndex, speed, depth, offset;
    private boolean enabled;

    private ApplicationRegistry(int id) {
        this.id = id;
    }

    public static synchronized ApplicationRegistry forSession(int id) {
        ApplicationRegistry r = entries.get(id);
        if (r == null) {
            r = new ApplicationRegistry(id);
            entries.put(id, r);
        }
        return r;
    }

    public static DebugUtil getLogger() {
        return AppContext.getDebugLog();
    }

    public static boolean isDemo() {
        return false;
    }

    public DisplaySettings getSettings() {
        return AppContext.forTarget(id).getSettings();
    }

    public ProductInfo getProductInfo() {
        return AppContext.forTarget(id).getProductInfo();
    }

    public void register(Component c) {
        components.add(c);
    }

    public void unregister(Component c) {
        components.remove(c);
    }

    public void applyStyle(Component c) {
        SwingUtilities.updateComponentTreeUI(c);
    }

    public void addMessageListener(MessageBoardDialog dialog) {
        messageBoard = dialog;
    }

    public void setSourceIndex(int v) {
        sourceIndex = v;
    }

    public void setSpeed(int v) {
        speed = v;
    }

    public void setDepth(int v) {
        depth = v;
    }

    public void setOffset(int v) {
        offset = v;
    }

    public void setEnabled(boolean v) {
        enabled = v;
    }
}
