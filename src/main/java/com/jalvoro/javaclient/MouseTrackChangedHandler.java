package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events to the settings window's OnMouseTrackChanged handler.
 */
class MouseTrackChangedHandler
    implements ChangeListener
{

    MouseTrackChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void stateChanged(ChangeEvent changeevent)
    {
        owner.OnMouseTrackChanged(changeevent);
    }

    final SettingsWindow owner;
}
