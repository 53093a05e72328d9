package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Gamma curve editor: shows table 0 (three curves, one per colour, mapping each input level to an
 * output level) on a grid, and lets the user drag the curves with the mouse.
 */
public class GammaView extends JComponent {
    private GammaData source;
    private int gridWidth = 256;
    private int gridHeight = 256;
    private int maxLevel = 255;
    private int[][][] tables = new int[1][][];

    public GammaView() {
        MouseAdapter drag = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setPoint(e.getX(), e.getY());
            }

            public void mouseDragged(MouseEvent e) {
                setPoint(e.getX(), e.getY());
            }
        };
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public void setSource(GammaData source) {
        this.source = source;
    }

    public void setGridSize(int width, int height) {
        gridWidth = width;
        gridHeight = height;
    }

    public void initAxes() {
        setPreferredSize(new Dimension(gridWidth + 1, gridHeight + 1));
        setSize(getPreferredSize());
    }

    public void initCurve() {
        tables[0] = new int[3][gridWidth];
        resetCurve();
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void resetCurve() {
        for (int[] curve : tables[0]) {
            for (int i = 0; i < curve.length; i++) {
                curve[i] = i * maxLevel / (curve.length - 1);
            }
        }
        repaint();
    }

    public GammaView getModel() {
        return this;
    }

    public int[][] getTable(int index) {
        return tables[index];
    }

    public void setTable(int index, int[][] table) {
        for (int c = 0; c < table.length && c < tables[index].length; c++) {
            System.arraycopy(table[c], 0, tables[index][c], 0, Math.min(table[c].length, tables[index][c].length));
        }
        repaint();
    }

    private void setPoint(int x, int y) {
        if (x < 0 || x >= gridWidth || !isEnabled()) {
            return;
        }
        int level = Math.max(0, Math.min(maxLevel, (gridHeight - y) * maxLevel / gridHeight));
        for (int[] curve : tables[0]) {
            curve[x * curve.length / gridWidth] = level;
        }
        repaint();
    }

    protected void paintComponent(Graphics g) {
        g.setColor(Color.black);
        g.fillRect(0, 0, gridWidth, gridHeight);
        g.setColor(Color.darkGray);
        for (int i = 0; i <= 4; i++) {
            g.drawLine(i * gridWidth / 4, 0, i * gridWidth / 4, gridHeight);
            g.drawLine(0, i * gridHeight / 4, gridWidth, i * gridHeight / 4);
        }
        Color[] colors = {Color.red, Color.green, Color.blue};
        for (int c = 0; c < tables[0].length; c++) {
            g.setColor(colors[c % 3]);
            int[] curve = tables[0][c];
            for (int i = 1; i < curve.length; i++) {
                g.drawLine((i - 1) * gridWidth / curve.length, gridHeight - curve[i - 1] * gridHeight / (maxLevel + 1),
                        i * gridWidth / curve.length, gridHeight - curve[i] * gridHeight / (maxLevel + 1));
            }
        }
    }
}
