package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * One screen layer: an image of the layer's size that is drawn at the layer's scale. The image is
 * made again whenever the size changes.
 */
public class BaseScreen extends JPanel {
    protected Graphics2D graphics;
    protected float scale = 1;
    private BufferedImage image;
    final int index;

    public BaseScreen(int index) {
        this.index = index;
        setOpaque(false);
    }

    void resetState(boolean clear) {
        int w = Math.max(getWidth(), 1);
        int h = Math.max(getHeight(), 1);
        if (image == null || image.getWidth() != w || image.getHeight() != h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            graphics = image.createGraphics();
        } else if (clear) {
            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, w, h);
        }
    }

    void setZoom(float zoom) {
        scale = zoom;
    }

    public void setScale(float scale) {
        setZoom(scale);
        repaint();
    }

    public BufferedImage getScreenImage() {
        return image;
    }

    public boolean isDisplayed() {
        return getParent() != null;
    }

    public void setLayerEnabled(boolean enabled) {
        setOpaque(enabled);
        resetState(enabled);
    }

    public void reset() {
        resetState(true);
        repaint();
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        resetState(false);
    }

    protected void paintComponent(Graphics g) {
        BufferedImage img = getScreenImage();
        if (img != null) {
            g.drawImage(img, 0, 0, (int) (img.getWidth() * scale), (int) (img.getHeight() * scale), null);
        }
    }
}
