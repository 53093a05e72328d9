package com.jalvoro.javaclient;

import java.awt.Rectangle;

import com.jalvoro.javaclient.product.session.DeviceView;

/**
 * The device's on-screen display. Each NOSD record names a region of the layer; the record's
 * sequence is the status acknowledged to the device. Command 6 loads a medium: it stays active
 * (and later records wait) until its data has arrived. Command 2 closes the display.
 */
public class NosdLayer extends BaseScreen {
    private int activeMedia = -1;
    private int status = 0;
    private boolean valid = false;
    private DeviceView view;

    public NosdLayer(int slot, ApplicationFrame frame) {
        super(slot);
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
        valid = true;
        setVisible(true);
        return msg.width > 0 && msg.height > 0 ? new Rectangle(msg.x, msg.y, msg.width, msg.height) : null;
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
