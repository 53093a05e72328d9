package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import javax.swing.event.ChangeEvent;

/**
 * Video Settings for products without feature 2018: the same dialog and behaviour as
 * VideoSettingsDialog, with its handler targets numbered.
 */
class MainPanel extends VideoSettingsDialog {
    MainPanel(ApplicationFrame frame, DisplaySettings ds, ColorListener l) {
        super(frame, ds, l);
    }

    void onFirstAction(ActionEvent e) { onResetRgbClicked(e); }
    void onSecondAction(ActionEvent e) { onOkClicked(e); }
    void onThirdAction(ActionEvent e) { onCancelClicked(e); }
    void onFourthAction(ActionEvent e) { onAdvancedToggled(e); }
    void onFifthAction(ActionEvent e) { onSyncClicked(e); }
    void onSixthAction(ActionEvent e) { onPerformanceApplied(e); }
    void onSeventhAction(ActionEvent e) { onDownClicked(e); }
    void onEighthAction(ActionEvent e) { onRefreshToggled(e); }
    void onNinthAction(ActionEvent e) { onUpClicked(e); }
    void onTenthAction(ActionEvent e) { onLeftClicked(e); }
    void onEleventhAction(ActionEvent e) { onRightClicked(e); }
    void onFirstStateChanged(ChangeEvent e) { onToleranceChanged(e); }
    void onSecondStateChanged(ChangeEvent e) { onGammaSliderChanged(e); }
    void onThirdStateChanged(ChangeEvent e) { onPerformanceChanged(e); }
    void onFirstItemStateChanged(ItemEvent e) { onPresetItemChanged(e); }
    void onSecondItemStateChanged(ItemEvent e) { onGammaPresetSelected(e); }
    void onThirdItemStateChanged(ItemEvent e) { onPresetItemChanged(e); }
    void onFirstMouseReleased(MouseEvent e) { onRedSliderReleased(e); }
    void onSecondMouseReleased(MouseEvent e) { onGreenSliderReleased(e); }
    void onThirdMouseReleased(MouseEvent e) { onBlueSliderReleased(e); }
}
