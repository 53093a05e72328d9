package com.jalvoro.javaclient;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Shows an image with a given opacity (the transparency preview).
 */
public class ImagePanel extends JPanel {
    private Image image;
    private float alpha = 1.0f;

    public ImagePanel(Image image) {
        this.image = image;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g2.drawImage(image, 1, 0, this);
        g2.dispose();
    }
}
