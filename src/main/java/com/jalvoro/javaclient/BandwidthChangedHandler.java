package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the settings window's OnBandwidthChanged handler.
 */
class BandwidthChangedHandler
    implements ActionListener
{

    BandwidthChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.OnBandwidthChanged(actionevent);
    }

    final SettingsWindow owner;
}
