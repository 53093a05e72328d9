package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Content of the "Multi Port Preview" frame: the device's preview grid of columns x rows at the
 * reported zoom. The frames themselves come through the product.
 */
public class PreviewPanel extends JComponent {
    private Product handler;
    private int columns = 1;
    private int rows = 1;
    private int zoom = 100;

    public void setHandler(Product handler) {
        this.handler = handler;
    }

    public void setGeometry(int x, int y, int zoom) {
        columns = Math.max(x, 1);
        rows = Math.max(y, 1);
        this.zoom = zoom;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.gray);
        for (int i = 1; i < columns; i++) {
            g.drawLine(i * getWidth() / columns, 0, i * getWidth() / columns, getHeight());
        }
        for (int i = 1; i < rows; i++) {
            g.drawLine(0, i * getHeight() / rows, getWidth(), i * getHeight() / rows);
        }
    }
}
