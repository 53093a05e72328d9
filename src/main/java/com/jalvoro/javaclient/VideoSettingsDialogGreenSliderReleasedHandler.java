/*
 * Extends MouseAdapter and overrides only mouseReleased, so only mouse releases reach the owner
 * VideoSettingsDialog's onGreenSliderReleased method.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogGreenSliderReleasedHandler extends MouseAdapter {
    final VideoSettingsDialog owner;

    VideoSettingsDialogGreenSliderReleasedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onGreenSliderReleased(e); }
}
