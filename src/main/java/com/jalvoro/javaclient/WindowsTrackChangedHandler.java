package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the settings window's OnWindowsTrackChanged handler.
 */
class WindowsTrackChangedHandler
    implements ActionListener
{

    WindowsTrackChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.OnWindowsTrackChanged(actionevent);
    }

    final SettingsWindow owner;
}
