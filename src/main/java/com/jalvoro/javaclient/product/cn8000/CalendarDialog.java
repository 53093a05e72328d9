/*
 * Shows a device's date and time in a calendar widget and a clock panel, and reports operation
 * outcomes on two labels. The product's server index selects the translation session for every
 * message. onResponse takes a reply whose first byte is a status code: 0x04 carries a calendar to
 * display, 0x20 marks failure.
 */
package com.jalvoro.javaclient.product.cn8000;

import com.jalvoro.javaclient.ClockPanel;
import com.jalvoro.javaclient.DialogUtil;
import com.jalvoro.javaclient.Localizer;
import com.toedter.calendar.JCalendar;

import java.util.Calendar;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class CalendarDialog extends JDialog {

    private static final byte[] padBytes = {
        (byte) 0x7F, (byte) 0x7F, (byte) 0x7F, (byte) 0x7F,
        (byte) 0x7F, (byte) 0x7F, (byte) 0x7F, (byte) 0x7F,
        (byte) 0x7F, (byte) 0x7F, (byte) 0x7F, (byte) 0x7F,
        (byte) 0x7F, (byte) 0x7F, (byte) 0x7F, (byte) 0x7F
    };
    private static final String padText = new String(CalendarDialog.padBytes);
    CN8000ProductImp product;
    private JCalendar calendar;
    private JLabel statusLabel;
    private JLabel resultLabel;
    private ClockPanel timeListener;

    /**
     * Picks the success or failure message from the flag, translates it, then reveals resultLabel,
     * which may have been hidden until the first result.
     */
    public void showResult(boolean succeeded) {
        String message;
        if (succeeded) {
            message = "Operation succeeded.";
        } else {
            message = "Operation failed.";
        }
        message = Localizer.forSession(this.product.getServerIndex()).translate(message);
        this.resultLabel.setVisible(true);
        this.resultLabel.setText(message);
    }

    public void onResponse(byte[] buf, int offset) {
        // The status is cleared first, so any status byte other than 0x04 or 0x20 leaves the label
        // empty.
        this.statusLabel.setText("");
        if (buf[offset++] == 0x04) {
            Calendar calendar = Calendar.getInstance();

            calendar = DialogUtil.readCalendar(buf, offset, 256);
            this.calendar.setCalendar(calendar);
            this.timeListener.setTime(calendar);
            this.statusLabel.setText(Localizer.forSession(this.product.getServerIndex()).translate("Operation succeeded."));
        } else if (buf[offset - 1] == 0x20) {
            this.statusLabel.setText(Localizer.forSession(this.product.getServerIndex()).translate("Operation failed."));
        }
    }
}
