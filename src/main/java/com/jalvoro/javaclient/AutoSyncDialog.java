package com.jalvoro.javaclient;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Small modal, undecorated "Please wait" box titled Auto Sync.
 */
public class AutoSyncDialog extends JDialog {
    private Frame owner = null;
    private JPanel panel;
    private JLabel messageLabel;

    public AutoSyncDialog(Dialog parent, Frame own) {
        super(parent, "Auto Sync", true);
        // owner must be set before initUi, which casts it to ApplicationFrame.
        owner = own;
        initUi();
        // Placed after sizing so centring uses the final 180x48 size.
        this.setLocationRelativeTo(parent);
    }

    public AutoSyncDialog(Frame parent, int x) {
        super(parent, "Auto Sync", true);
        owner = parent;
        this.initUi();
        this.setLocationRelativeTo(parent);
    }

    private void initUi() {
        // Must come before createComponents, whose pack makes the dialog displayable; undecorating
        // after that throws IllegalComponentStateException.
        setUndecorated(true);
        createComponents();
        Toolkit.getDefaultToolkit().getScreenSize();
        // Overrides the size pack chose.
        this.setSize(180, 48);
        ApplicationRegistry.forSession(((ApplicationFrame) owner).getSession().getTargetId()).applyStyle(this);
    }

    /**
     * Builds the dialog's components.
     */
    private void createComponents() {
        panel = new JPanel();
        messageLabel = new JLabel();
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Auto Sync");
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.LINE_AXIS));
        panel.setBorder(BorderFactory.createEtchedBorder());
        messageLabel.setText("Please wait ...");
        panel.add(messageLabel);
        getContentPane().add(panel);
        pack();
    }

}
