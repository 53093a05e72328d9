package com.jalvoro.javaclient;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * FontMetrics for the panel font, used to measure label text widths.
 */
class PanelFontMetrics extends FontMetrics {

    final DockablePanel panel;

    PanelFontMetrics(DockablePanel panel, Font font) {
        super(font);
        this.panel = panel;
    }
}
