/*
 * Manages one borderless, always-on-top dialog that shows a centred yellow label, initially the
 * one-based index. The constructor builds the dialog through ensureDialog, which creates it only
 * on the first call. hide makes the dialog invisible, restores the number text, and drops the
 * session and entry set through the setters. setText picks the font from the dialog's current
 * width.
 */
package aten.component;

import aten.CC2000Agent.CC2000Agent;
import aten.CC2000Agent.DeviceSession;
import aten.CC2000Agent.DeviceSession2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class RtvWindow {

    JDialog dialog = null;
    JLabel label = null;
    Font smallFont = new Font("Arial", Font.PLAIN, 12);
    Font largeFont = new Font("Arial", Font.PLAIN, 20);

    DeviceSession2 session = null;
    DeviceSession entry = null;

    int index=0;

    public RtvWindow(int index) {
        this.index = index;
        addLabel();
    }

    /**
     * If no dialog exists this logs and returns with label still null, which makes setText a
     * no-op.
     */
    private void addLabel() {
        ensureDialog();

        if (dialog==null) {
            CC2000Agent.log("Can't allocate RTV UI.");
            return;
        }

        JLabel msg = new JLabel("" + (index + 1));
        msg.setForeground(Color.yellow);
        msg.setBackground(new Color(0x40, 0x40, 0x80));
        msg.setHorizontalTextPosition(SwingConstants.CENTER);
        msg.setHorizontalAlignment(SwingConstants.CENTER);

        dialog.getContentPane().add(msg);
        label=msg;
       }

   public void hide() {
       if (dialog!=null) {
           dialog.setVisible(false);
           // The label reverts to the one-based number, e.g. index 0 shows 1.
           setText("" + (index+1));
           entry = null;
           session = null;
       }

    }

    public JDialog ensureDialog(){
        // Later calls return the same dialog, so its settings are applied only once.
        if (dialog != null) return dialog;

        dialog = new JDialog((Frame)null, "xx", false );

        dialog.setUndecorated(true);
        dialog.setResizable(false);
        dialog.setAlwaysOnTop(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        ((JPanel)dialog.getContentPane()).setBorder(
            BorderFactory.createLineBorder(Color.yellow));

        dialog.getContentPane().setBackground(new Color(0x40, 0x40, 0x80));

        return  dialog;
    }

    public void setSession(DeviceSession2 session) {
        this.session = session;
    }

    public void setEntry(DeviceSession entry) {
        this.entry = entry;
    }

    public void setText(String t){
        if (label != null && dialog!=null){
            // Dialogs narrower than 200 px get the 12-point font and wider ones the 20-point font,
            // judged at the time of the call.
            if (dialog.getWidth()<200) {
                label.setFont(smallFont);
            } else {
                label.setFont(largeFont);
            }
            label.setText(t);
        }
    }

}
