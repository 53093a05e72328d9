package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards change events to the settings window's OnTrackStateChanged handler.
 */
class TrackStateChangedHandler
    implements ChangeListener
{

    TrackStateChangedHandler(SettingsWindow resFrame)
    {
        owner = resFrame;
    }

    public void stateChanged(ChangeEvent changeevent)
    {
        owner.OnTrackStateChanged(changeevent);
    }

    final SettingsWindow owner;
}
