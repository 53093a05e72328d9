package com.jalvoro.javaclient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLayeredPane;

/**
 * The scroll pane's view: the video canvas on the default layer, with the screen layers of the
 * LayerManager stacked above it.
 */
public class LayerHost extends JLayeredPane {
    private CanvasPanel canvas;

    public LayerHost(CanvasPainter painter, ApplicationFrame frame) {
        canvas = new CanvasPanel(painter);
        add(canvas, JLayeredPane.DEFAULT_LAYER);
    }

    public CanvasPanel getCanvas() {
        return canvas;
    }

    public Component getContentPanel() {
        return canvas;
    }

    /**
     * Places the canvas at rect and makes the view just large enough to hold it.
     */
    public void setViewRect(Rectangle rect) {
        canvas.setBounds(rect);
        Dimension size = new Dimension(rect.x + rect.width, rect.y + rect.height);
        setPreferredSize(size);
        setSize(size);
    }
}
