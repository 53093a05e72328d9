package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the settings window's deactivation to its OnDeactivateWindow handler.
 */
class DeactivateHandler extends WindowAdapter
{

    DeactivateHandler(SettingsWindow resFrame)
    {
        super();
        owner = resFrame;
    }

    public void windowDeactivated(WindowEvent windowevent)
    {
        owner.OnDeactivateWindow(windowevent);
    }

    final SettingsWindow owner;
}
