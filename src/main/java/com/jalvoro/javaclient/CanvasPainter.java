package com.jalvoro.javaclient;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

/**
 * Renders the remote screen onto the canvas. The product decodes into the frame buffer (at least
 * 1920x1200, so a resolution change keeps the same image); only the source-size part is shown,
 * 1:1 or stretched, with the RGB gains added. Updated regions are collected and repainted on the
 * 40 ms tick.
 */
public class CanvasPainter implements ColorListener {
    private final int targetId;
    private DisplayScaler scaler;
    private CanvasPanel canvas;
    private BufferedImage image;
    private BufferedImage buffer;
    private RescaleOp gains;
    private RenderConfig config;
    private Rectangle dirty;

    public CanvasPainter(int targetId) {
        this.targetId = targetId;
    }

    public void setup(DisplayScaler scaler, DisplaySettings settings) {
        this.scaler = scaler;
        applyGains(settings.getBlueGain(), settings.getRedGain(), settings.getGreenGain());
        resetView();
    }

    public void attach(CanvasPanel canvas) {
        this.canvas = canvas;
    }

    public void release() {
        canvas = null;
        image = null;
    }

    /**
     * Makes sure the frame buffer holds the source size, then repaints the view. A layer image
     * shown instead of the frame buffer stays shown.
     */
    public synchronized void resetView() {
        Dimension d = scaler.getSourceSize();
        if (buffer == null || buffer.getWidth() < d.width || buffer.getHeight() < d.height) {
            BufferedImage grown = new BufferedImage(Math.max(d.width, 1920), Math.max(d.height, 1200), BufferedImage.TYPE_INT_RGB);
            if (image == buffer) {
                image = grown;
            }
            buffer = grown;
        }
        dirty = null;
        redraw();
    }

    public BufferedImage getImage() {
        return image;
    }

    public synchronized void setImage(BufferedImage image, boolean retain) {
        this.image = image;
    }

    public void setRenderSettings(RenderConfig config) {
        this.config = config;
    }

    public void applyGains(int blue, int red, int green) {
        gains = blue == 0 && red == 0 && green == 0 ? null
                : new RescaleOp(new float[] {1, 1, 1}, new float[] {red, green, blue}, null);
    }

    public boolean isReady() {
        return canvas != null && canvas.isShowing();
    }

    public void redraw() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Marks a region of the source as changed; a full update repaints the whole canvas.
     */
    public synchronized int paintRegion(int left, int top, int width, int height, boolean full) {
        if (full && width == 0) {
            redraw();
        } else {
            Rectangle r = new Rectangle(left, top, width, height);
            dirty = dirty == null ? r : dirty.union(r);
        }
        return 0;
    }

    public void tick() {
        Rectangle r;
        synchronized (this) {
            r = dirty;
            dirty = null;
        }
        if (r == null || canvas == null) {
            return;
        }
        Dimension d = scaler.getSourceSize();
        if (scaler.isScaled() && d.width > 0 && d.height > 0) {
            double sx = canvas.getWidth() / (double) d.width;
            double sy = canvas.getHeight() / (double) d.height;
            r = new Rectangle((int) (r.x * sx), (int) (r.y * sy), (int) Math.ceil(r.width * sx) + 1,
                    (int) Math.ceil(r.height * sy) + 1);
        }
        Point o = canvas.getOrigin();
        canvas.repaint(r.x - o.x, r.y - o.y, r.width, r.height);
    }

    /**
     * Draws the source-size part of the shown image at the canvas origin, stretched to the canvas
     * when the scaler scales.
     */
    public void paint(Graphics g, Point origin) {
        BufferedImage img = image;
        Dimension d = scaler.getSourceSize();
        if (img == null || canvas == null || d.width == 0 || d.height == 0) {
            return;
        }
        int w = Math.min(d.width, img.getWidth());
        int h = Math.min(d.height, img.getHeight());
        BufferedImage src = img.getSubimage(0, 0, w, h);
        if (gains != null) {
            src = gains.filter(src, null);
        }
        int dw = scaler.isScaled() ? canvas.getWidth() : w;
        int dh = scaler.isScaled() ? canvas.getHeight() : h;
        g.drawImage(src, -origin.x, -origin.y, dw - origin.x, dh - origin.y, 0, 0, w, h, null);
    }
}
