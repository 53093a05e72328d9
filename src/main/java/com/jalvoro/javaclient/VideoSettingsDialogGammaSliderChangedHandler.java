/*
 * Sends each ChangeEvent to onGammaSliderChanged of the owning VideoSettingsDialog, so that method
 * runs for every change notification.
 */
package com.jalvoro.javaclient;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VideoSettingsDialogGammaSliderChangedHandler implements ChangeListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogGammaSliderChangedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void stateChanged(ChangeEvent e) { owner.onGammaSliderChanged(e); }
}
