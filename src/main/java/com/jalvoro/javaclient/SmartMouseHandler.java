package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events to the settings window's OnSmartMouse handler.
 */
class SmartMouseHandler
    implements ChangeListener
{

    SmartMouseHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void stateChanged(ChangeEvent changeevent)
    {
        owner.OnSmartMouse(changeevent);
    }

    final SettingsWindow owner;
}
