package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the settings window's OnBandwidthChanged handler.
 */
class ActionHandlerTwo
    implements ActionListener
{

    ActionHandlerTwo(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.OnBandwidthChanged(actionevent);
    }

    final SettingsWindow owner;
}
