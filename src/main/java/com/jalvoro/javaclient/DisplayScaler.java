package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JScrollPane;

/**
 * Works out where and how large the remote screen is drawn: 1:1 with scroll bars, or stretched to
 * the viewport when auto-scale is on (fixed zoom and fullscreen decide the mode).
 */
public class DisplayScaler {
    private Dimension source = new Dimension(0, 0);
    private CanvasPainter renderer;
    private boolean fitMode;
    private boolean autoScale;
    private boolean fullscreen;
    private boolean scaled;

    public void applySettings(DisplaySettings settings) {
        fitMode = settings.isZoomFixed();
        autoScale = settings.isAutoScale();
        fullscreen = settings.isFullscreen();
    }

    public void setResolution(int width, int height) {
        source = new Dimension(width, height);
        if (renderer != null) {
            renderer.resetView();
        }
    }

    public void setRenderer(CanvasPainter renderer) {
        this.renderer = renderer;
    }

    public void setFitMode(boolean fitMode) {
        this.fitMode = fitMode;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Scaling is wanted with auto-scale or in fullscreen, never with a fixed 1:1 zoom.
     */
    public boolean isScaled() {
        return !fitMode && (autoScale || fullscreen);
    }

    public void clearScale() {
        scaled = false;
    }

    public void applyScale() {
        scaled = true;
    }

    public boolean canScroll() {
        return !scaled;
    }

    public Dimension getSourceSize() {
        return source;
    }

    public void fitToViewport(JScrollPane pane, int width, int height) {
        int policy = scaled ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;
        pane.setHorizontalScrollBarPolicy(policy);
        pane.setVerticalScrollBarPolicy(scaled ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        pane.setBounds(0, 0, width, height);
        pane.revalidate();
        pane.validate();
    }

    /**
     * Returns the canvas rectangle for a viewport of the given size: the whole viewport when
     * scaled, else the source size, centred when it is smaller than the viewport.
     */
    public Rectangle computeViewport(int width, int height) {
        if (scaled || source.width == 0 || source.height == 0) {
            return new Rectangle(0, 0, width, height);
        }
        int x = Math.max((width - source.width) / 2, 0);
        int y = Math.max((height - source.height) / 2, 0);
        return new Rectangle(x, y, source.width, source.height);
    }
}
