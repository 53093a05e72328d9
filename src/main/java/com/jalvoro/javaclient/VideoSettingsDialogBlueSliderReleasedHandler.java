/*
 * Overrides only mouseReleased of MouseAdapter, so the owner VideoSettingsDialog's
 * onBlueSliderReleased runs on releases and other mouse events are ignored.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogBlueSliderReleasedHandler extends MouseAdapter {
    final VideoSettingsDialog owner;

    VideoSettingsDialogBlueSliderReleasedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onBlueSliderReleased(e); }
}
