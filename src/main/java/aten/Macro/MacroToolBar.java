/*
 * Manages a small, non-modal "Macro" dialog with Record, Done, Cancel and Show buttons, all sent
 * to one ActionListener. Record uses the "RecordControl" command, and the others keep Swing's
 * default command, which is their label. The dialog is built on first show and owned by the Frame
 * at the root of AppState.mainComponent. Hiding it saves its location. When that root frame
 * changes, reattachDialog moves the same panel to a new dialog under the new frame, keeping its
 * bounds and window listeners. wasVisible links hiding and restoring.
 */
package aten.Macro;

import aten.AppState;
import aten.OSDToolBar.ToolBarDialog;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MacroToolBar {

    public JButton recordButton = new JButton("Record");
    JButton doneButton = new JButton("Done");
    JButton cancelButton = new JButton("Cancel");
    JButton showButton = new JButton("Show");
    JFrame frame = new JFrame();
    static int openCount = 0;
    static int closeCount = 0;
    MacroToolBar self;
    JPanel panel = new JPanel();
    JDialog dialog = null;
    Frame parentFrame = null;
    Point location = null;
    private boolean wasVisible = false;

    public MacroToolBar(ActionListener parent) {
        self = this;
        recordButton.setMargin(new Insets(0, 0, 0, 0));
        doneButton.setMargin(new Insets(0, 0, 0, 0));
        cancelButton.setMargin(new Insets(0, 0, 0, 0));
        showButton.setMargin(new Insets(0, 0, 0, 0));
        // The panel uses a null layout, so these bounds place four 50-pixel buttons side by side
        // across 200 pixels, inside the 210-pixel dialog.
        recordButton.setBounds(0, 0, 50, 25);
        doneButton.setBounds(50, 0, 50, 25);
        cancelButton.setBounds(100, 0, 50, 25);
        showButton.setBounds(150, 0, 50, 25);
        recordButton.addActionListener(parent);
        recordButton.setActionCommand("RecordControl");
        doneButton.addActionListener(parent);
        cancelButton.addActionListener(parent);
        showButton.addActionListener(parent);
    }

    void setToolBarVisible(boolean flag) {
        if (flag) {
            // After the first show, it marks the bar visible and reattaches it, which may rebuild
            // it under a new frame, before showing it.
            if (dialog != null) {
                wasVisible = true;
                reattachDialog();
                dialog.setVisible(true);
                return;
            }
            Frame f = null;
            // f stays null when the root is not a Frame. The dialog then gets Swing's shared
            // hidden owner.
            if (SwingUtilities.getRoot(AppState.mainComponent) instanceof Frame) {
                f = (Frame)SwingUtilities.getRoot(AppState.mainComponent);
            }
            parentFrame = f;
            dialog = new JDialog(f, "Macro", false);
            dialog.setDefaultCloseOperation(WindowConstants.
                DO_NOTHING_ON_CLOSE);
            dialog.setFocusable(true);
            panel.setLayout(null);
            dialog.add(panel);
            panel.add(recordButton);
            panel.add(doneButton);
            panel.add(cancelButton);
            panel.add(showButton);
            dialog.setResizable(false);
            dialog.setSize(210, 60);
            // On the very first show the bar goes to the x and y of mainComponent's parent bounds.
            // Later shows reuse the location saved on hide.
            if (location == null) {
                Rectangle pr = AppState.mainComponent.getParent().getBounds();
                int x = pr.x;
                int y = pr.y;

                location = new Point(x, y);
            }
            dialog.setLocation(location);
            dialog.addWindowListener(new MacroToolBarWindowListener(this));
            dialog.setVisible(true);

        } else {
            if (dialog != null) {
                // Saves the position so the next show puts the bar back where the user left it.
                location = dialog.getLocation();
                dialog.setVisible(false);
            }
        }
    }

    public void hide() {
        hideDialog();
    }

    public void restore() {
        reattachDialog();
    }

    /**
     * Does nothing when the root is not a Frame or the bar was never built. It records whether the
     * bar was showing, so reattachDialog restores only a bar that was visible.
     */
    private void hideDialog() {
        if (! (SwingUtilities.getRoot(AppState.mainComponent) instanceof Frame)) {
            return;
        }
        if (dialog == null) {
            return;
        }
        wasVisible = dialog.isVisible();
        dialog.setVisible(false);

    }

    // moves the tool bar to a new dialog when the root frame has changed
    private void reattachDialog() {
        // With the same owner frame, it just restores the saved visibility. If the frame has
        // changed but the bar was hidden, it returns without updating parentFrame, so a later call
        // tries again.
        Component c = SwingUtilities.getRoot(AppState.mainComponent);
        if (! (c instanceof Frame)) {
            return;
        }
        if (dialog == null) {
            return;
        }
        Frame f = (Frame)c;
        if (f == parentFrame) {
            dialog.setVisible(wasVisible);
            return;
        }
        if (!wasVisible) {
            return;
        }

        // The listeners are copied before dispose. MacroToolBarWindowListener reads the dialog
        // field, so after the reassignment below its close handling acts on the new dialog.
        WindowListener[] listeners = dialog.getWindowListeners();
        Rectangle bound = dialog.getBounds();
        dialog.setVisible(false);
        dialog.dispose();
        JDialog d = new JDialog(f, "Macro", false);
        d.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Adding panel to the new content pane removes it from the disposed dialog, so the same
        // buttons and their listeners move across.
        d.getContentPane().add(panel);
        d.setBounds(bound);
        for (int i = 0; i < listeners.length; i++) {
            d.addWindowListener(listeners[i]);
        }
        d.setResizable(false);
        d.setVisible(true);
        dialog = d;
        parentFrame = f;
        System.out.println("new macro tool bar");
        d.transferFocus();
        // Gives focus back after the new dialog appears.
        ToolBarDialog.restoreFocus();

    }

    /**
     * Has no effect before the dialog is first built.
     */
    public void setTitle(String str) {
        if (dialog != null) {
            dialog.setTitle(str);
        }
    }

}
