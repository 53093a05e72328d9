/*
 * Relays each ChangeEvent to onTransparencyChanged on the owning VideoSettingsDialog, leaving any
 * reading of the source's new value to it.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogTransparencyChangedHandler implements ChangeListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogTransparencyChangedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onTransparencyChanged(e); }
}
