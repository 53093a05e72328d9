package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import javax.swing.event.ChangeEvent;

/**
 * The mouse-track and bandwidth settings window that the handlers named after its methods (such
 * as BandwidthChangedHandler) and DeactivateHandler forward to. Nothing in the program opens such
 * a window.
 */
interface SettingsWindow
{
    void OnLocalTrackChanged(ChangeEvent changeevent);

    void OnMouseTrackChanged(ChangeEvent changeevent);

    void OnTrackStateChanged(ChangeEvent changeevent);

    void OnOptionStateChanged(ChangeEvent changeevent);

    void OnSmartMouse(ChangeEvent changeevent);

    void OnWindowsTrackChanged(ActionEvent actionevent);

    void OnBandwidthChanged(ActionEvent actionevent);

    void OnBandwidthSelected(ActionEvent actionevent);

    void OnDeactivateWindow(WindowEvent windowevent);
}
