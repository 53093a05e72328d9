/*
 * Sends each ChangeEvent to the owning VideoSettingsDialog's onToleranceChanged, so that method
 * runs on every change notification from the source.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogToleranceChangedHandler implements ChangeListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogToleranceChangedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onToleranceChanged(e); }
}
