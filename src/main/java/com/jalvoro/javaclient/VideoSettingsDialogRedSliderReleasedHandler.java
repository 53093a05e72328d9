/*
 * Overrides only mouseReleased from MouseAdapter, sending releases to the owner
 * VideoSettingsDialog's onRedSliderReleased and ignoring other mouse events.
 */
package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VideoSettingsDialogRedSliderReleasedHandler extends MouseAdapter {
    final VideoSettingsDialog owner;

    VideoSettingsDialogRedSliderReleasedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onRedSliderReleased(e); }
}
