package com.jalvoro.javaclient;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Draws banner text inside a fixed area; style 2 is bold.
 */
public class TextRenderer {
    private static final Font PLAIN = new Font("Dialog", Font.PLAIN, 24);
    private static final Font BOLD = PLAIN.deriveFont(Font.BOLD);
    private int areaWidth;
    private int areaHeight;

    private Font fontFor(boolean bold) {
        return bold ? BOLD : PLAIN;
    }

    public int getTextWidth(String text, boolean bold) {
        return new java.awt.Canvas().getFontMetrics(fontFor(bold)).stringWidth(text);
    }

    public void setArea(int width, int height) {
        areaWidth = width;
        areaHeight = height;
    }

    public void drawText(Graphics2D g, int style, int x, int y, String text, boolean bold) {
        Graphics2D g2 = (Graphics2D) g.create(0, 0, areaWidth, areaHeight);
        g2.setFont(fontFor(bold || style == 2));
        g2.drawString(text, x, y + g2.getFontMetrics().getAscent());
        g2.dispose();
    }
}
