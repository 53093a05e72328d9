/*
 * Mode-update callback whose working methods all go through the shared ViewerHost: OSD rectangles
 * are forwarded to the host's static viewer, the top frame is the host's root frame, and fit-size
 * zoom requests resize that frame while remembering its earlier size. The video, macro, config and
 * owner-window callbacks do nothing.
 */
package aten;

import aten.core.CCModeSettings;
import aten.core.ModeUpdater;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JFrame;

public class TopFrameListener implements ModeUpdater {
    /**
     * Frame size captured by the first fit-size request. It stays null while no fit is active, so
     * a run of requests always restores the size from before the first one.
     */
    private Dimension savedSize = null;

    @Override
    public void updateVideoSetting(CCModeSettings settings) {
    }

    @Override
    public void setSystemMacro(Vector macro) {
    }

    @Override
    public void updateConfigSetting(CCModeSettings settings) {
    }

    @Override
    public void notifyOSDRect(Rectangle rect) {
        ConnectionHandler currentHandler = ViewerHost.getInstance();
        if (currentHandler == null) {
            return;
        }
        if (currentHandler instanceof ViewerHost) {
            ViewerHost vh = (ViewerHost) currentHandler;
            ViewerHost.viewer.notifyOSDRect(rect);
        }
    }

    @Override
    public int requestFitSizeZoom(int desiredWidth, int desiredHeight) {
        JFrame top = getTopFrame();
        if (top == null) {
            return 0;
        }
        // A positive width resizes the frame to the requested size and saves the original size
        // only once. Zero or a negative width restores the saved size, if any, and clears it.
        // Either branch returns 0, as does a missing frame.
        if (desiredWidth > 0) {
            if (this.savedSize == null) {
                this.savedSize = top.getSize();
            }
            top.setSize(desiredWidth, desiredHeight);
        } else {
            if (this.savedSize != null) {
                top.setSize(this.savedSize);
            }
            this.savedSize = null;
        }
        return 0;
    }

    @Override
    public JFrame getTopFrame() {
        ConnectionHandler currentHandler = ViewerHost.getInstance();
        if (currentHandler == null) {
            return null;
        }
        if (currentHandler instanceof ViewerHost) {
            ViewerHost vh = (ViewerHost) currentHandler;
            return vh.getRootFrame();
        }
        return null;
    }

    @Override
    public void setOwnerWindow(Window window) {
    }
}
