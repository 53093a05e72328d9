/*
 * Relays each ChangeEvent from its source to the owning VideoSettingsDialog's
 * onPerformanceChanged, leaving the reading of the new value to that method.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogPerformanceChangedHandler implements ChangeListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogPerformanceChangedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onPerformanceChanged(e); }
}
