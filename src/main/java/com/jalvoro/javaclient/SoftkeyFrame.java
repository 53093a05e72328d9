package com.jalvoro.javaclient;

import java.awt.Frame;

import javax.swing.JDialog;

import aten.OSDToolBar.ToolBarDialog;

/**
 * The viewer's on-screen keyboard window; the keys are the shared keyboard panel.
 */
public class SoftkeyFrame extends JDialog {
    public ToolBarDialog softkeyPanel = new ToolBarDialog();
    private boolean locked = false;

    public SoftkeyFrame(Frame owner) {
        super(owner, "On-screen Keyboard");
        setFocusableWindowState(false);
    }

    /**
     * Builds the keyboard once the panel is ready; until then the window stays empty.
     */
    public void init() {
        if (!locked && softkeyPanel.prepare()) {
            getContentPane().add(softkeyPanel);
            pack();
            locked = true;
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLockStates(boolean caps, boolean num, boolean scroll, boolean flag1, boolean flag2) {
        softkeyPanel.updateModifiers(caps, num, scroll, flag1, flag2);
    }
}
