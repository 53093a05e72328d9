package com.jalvoro.javaclient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * "Customize Control Panel": whether the viewer catches system keys (Alt+Tab and the like).
 */
public class ConfigurationDialog extends JDialog implements ActionListener {
    private final DisplaySettings settings;
    private final JCheckBox catchKeys = new JCheckBox("Catch system keys");
    private final JButton okButton = new JButton("OK");
    private boolean confirmed = false;

    public ConfigurationDialog(Frame owner, boolean modal, DisplaySettings settings) {
        super(owner, "Customize Control Panel", modal);
        this.settings = settings;
        catchKeys.setSelected(settings.isCatchSystemKey());
        JButton cancelButton = new JButton("Cancel");
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(catchKeys, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(owner);
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            settings.setCatchSystemKey(catchKeys.isSelected());
            confirmed = true;
        }
        dispose();
    }
}
