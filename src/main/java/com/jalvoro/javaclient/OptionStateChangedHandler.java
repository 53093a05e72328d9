package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events to the settings window's OnOptionStateChanged handler.
 */
class OptionStateChangedHandler
    implements ChangeListener
{

    OptionStateChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void stateChanged(ChangeEvent changeevent)
    {
        owner.OnOptionStateChanged(changeevent);
    }

    final SettingsWindow owner;
}
