package com.jalvoro.javaclient;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

import com.jalvoro.javaclient.product.session.DeviceView;

/**
 * The device's on-screen display. Each NOSD record names a region of the layer; the record's
 * sequence is the status acknowledged to the device. Command 6 loads a medium: it stays active
 * (and later records wait) until its data has arrived. Command 2 closes the display. The display
 * is an image of the video's size, black when it opens; records draw on it: 4 sets the text
 * (mode 0) or background colour (param1-3 = red, green, blue), 1 fills the region with the
 * background, 9 fills it with its data (red, green, blue bytes, row by row), 22 fills it and
 * writes its data as ISO-8859-1 text in the text colour, mode = font size, and 3 copies the region
 * to x2, y2.
 */
public class NosdLayer extends BaseScreen {
    private int activeMedia = -1;
    private int status = 0;
    private boolean valid = false;
    private DeviceView view;
    private ApplicationFrame frame;
    private Color text = Color.white;
    private Color background = Color.black;

    public NosdLayer(int slot, ApplicationFrame frame) {
        super(slot);
        this.frame = frame;
    }

    public void bind(DeviceView view) {
        this.view = view;
    }

    public Rectangle process(DeviceMessage msg, int targetId) {
        status = msg.sequence;
        if (msg.command == 2) {
            valid = false;
            setVisible(false);
            return null;
        }
        if (msg.command == 6) {
            activeMedia = msg.data == null ? msg.targetMedia : -1;
            return null;
        }
        if (!valid) {
            Dimension size = frame.getDisplayConfig().getSourceSize();
            setBounds(0, 0, size.width, size.height);
            resetState(true);
        }
        valid = true;
        setVisible(true);
        Rectangle region = msg.width > 0 && msg.height > 0 ? new Rectangle(msg.x, msg.y, msg.width, msg.height) : null;
        draw(msg, region);
        return region;
    }

    private void draw(DeviceMessage msg, Rectangle r) {
        if (msg.command == 4) {
            Color c = new Color(msg.param1, msg.param2, msg.param3);
            if (msg.mode == 0) {
                text = c;
            } else {
                background = c;
            }
        } else if (r == null) {
            return;
        } else if (msg.command == 1 || msg.command == 22) {
            graphics.setColor(background);
            graphics.fill(r);
            if (msg.command == 22 && msg.data != null) {
                graphics.setColor(text);
                graphics.setFont(new Font(Font.DIALOG, Font.PLAIN, msg.mode > 0 ? msg.mode : 16));
                graphics.drawString(new String(msg.data, StandardCharsets.ISO_8859_1), r.x + 2, r.y + graphics.getFontMetrics().getAscent());
            }
        } else if (msg.command == 9 && msg.data != null) {
            BufferedImage image = getScreenImage();
            Rectangle clip = r.intersection(new Rectangle(image.getWidth(), image.getHeight()));
            for (int i = 0; i + 2 < msg.data.length && i / 3 < r.width * r.height; i += 3) {
                int x = r.x + i / 3 % r.width;
                int y = r.y + i / 3 / r.width;
                if (clip.contains(x, y)) {
                    image.setRGB(x, y, (msg.data[i] & 0xFF) << 16 | (msg.data[i + 1] & 0xFF) << 8 | msg.data[i + 2] & 0xFF);
                }
            }
        } else if (msg.command == 3) {
            graphics.copyArea(r.x, r.y, r.width, r.height, msg.x2 - r.x, msg.y2 - r.y);
        }
    }

    public int getActiveMedia() {
        return activeMedia;
    }

    public int getStatus() {
        return status;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isEnhanced() {
        return false;
    }

    public boolean isLocked() {
        return valid && isVisible() && view != null && view.isBusy();
    }

    public void releaseResources() {
        valid = false;
        view = null;
    }
}
