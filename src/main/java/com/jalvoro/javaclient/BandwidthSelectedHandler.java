package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the settings window's OnBandwidthSelected handler.
 */
class BandwidthSelectedHandler
    implements ActionListener
{

    BandwidthSelectedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.OnBandwidthSelected(actionevent);
    }

    final SettingsWindow owner;
}
