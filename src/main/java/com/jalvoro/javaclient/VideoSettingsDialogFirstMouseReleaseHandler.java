package com.jalvoro.javaclient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards each mouse release to the owning dialog's onRedSliderReleased method.
 */
class VideoSettingsDialogFirstMouseReleaseHandler extends MouseAdapter {
    final VideoSettingsDialog owner;

    VideoSettingsDialogFirstMouseReleaseHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void mouseReleased(MouseEvent e) { owner.onRedSliderReleased(e); }
}
