package com.jalvoro.javaclient;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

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
            // ">" widens the keyboard to the navigation keys and number pad, "<" narrows it again.
            softkeyPanel.expandToggle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    softkeyPanel.expandToggle.setText(softkeyPanel.expandToggle.getText().equals(">") ? "<" : ">");
                    refit();
                }
            });
            softkeyPanel.layoutSelector.addActionListener(e -> refit());
            pack();
            locked = true;
        }
    }

    /**
     * Lays the keys out for the current layout and width, and sizes the window to them.
     */
    private void refit() {
        softkeyPanel.relayout();
        pack();
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Draws the Caps, Num and Scroll Lock keys pressed while their lock is on.
     */
    public void setLockStates(boolean caps, boolean num, boolean scroll, boolean flag1, boolean flag2) {
        softkeyPanel.handleKey(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_CAPS_LOCK, KeyEvent.CHAR_UNDEFINED), caps);
        softkeyPanel.handleKey(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUM_LOCK, KeyEvent.CHAR_UNDEFINED), num);
        softkeyPanel.handleKey(new KeyEvent(this, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_SCROLL_LOCK, KeyEvent.CHAR_UNDEFINED), scroll);
    }
}
