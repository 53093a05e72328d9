package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events to the settings window's OnLocalTrackChanged handler.
 */
class LocalTrackChangedHandler
    implements ChangeListener
{

    LocalTrackChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void stateChanged(ChangeEvent changeevent)
    {
        owner.OnLocalTrackChanged(changeevent);
    }

    final SettingsWindow owner;
}
