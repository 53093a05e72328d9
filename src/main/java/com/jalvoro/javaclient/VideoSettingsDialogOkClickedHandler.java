/*
 * Hands each action event straight to the owner VideoSettingsDialog's onOkClicked; the handler
 * itself only stores that owner.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class VideoSettingsDialogOkClickedHandler implements ActionListener {
    final VideoSettingsDialog owner;

    VideoSettingsDialogOkClickedHandler(VideoSettingsDialog owner) { this.owner = owner; }

    @Override
    public void actionPerformed(ActionEvent e) { owner.onOkClicked(e); }
}
