/*
 * Keeps a registry of on-screen keyboards, one per key, each wrapping a ToolBarDialog key panel.
 * init prepares the panel once and wires the toggle and layout listeners. setDialogVisible builds
 * the JDialog on the first show and, on hide, keeps its location for the next show. The listener
 * classes read and write this object's shared state (expanded, altLayout, the widths, height,
 * dialog, ownerWindow), and that state decides the dialog size. hideAll and showAll hide and
 * reshow every registered keyboard; when the main component's root frame has changed, a keyboard
 * that was showing is re-created under the new frame.
 */
package aten.OSDToolBar;

import aten.AppState;
import aten.core.AppSettings;
import aten.core.KeyStateListener;
import aten.utils.Data.CursorSettings;

import com.jalvoro.javaclient.AppLauncher;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowListener;
import java.awt.im.InputContext;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class OnScreenKeyboard implements KeyStateListener {
    /**
     * Dialog widths in pixels: the narrow values apply when collapsed and the wide values when
     * expanded, and the Alt variants serve the alternate layout. init may add 20 to each of these
     * and to height.
     */
    int narrowWidth = 423;
    int wideWidth = 639;
    int narrowWidthAlt = 477;
    int wideWidthAlt = 693;
    int height = 224;
    /**
     * expanded and altLayout are changed by toggleExpanded, applyExpanded and
     * KeyboardLayoutListener, and are read whenever a width is chosen.
     */
    boolean expanded = false;
    boolean altLayout = false;
    static OnScreenKeyboard instance = null;
    public ToolBarDialog keyPanel = null;
    String layoutName = null;
    Locale locale = new Locale("en", "US");
    boolean initialized = false;
    JDialog dialog = null;
    java.awt.Window ownerWindow = null;
    private int instanceKey = -1;
    /**
     * Raw map from autoboxed instance key to keyboard. Being a LinkedHashMap, it keeps creation
     * order, and hideAll and showAll iterate in that order.
     */
    private static Map instances = new LinkedHashMap();
    /**
     * Where the dialog appears on its first show. It is computed once, and it is updated each time
     * setDialogVisible(false) hides the dialog.
     */
    Point savedLocation = null;
    /**
     * Visibility recorded by hideDialog and set by setDialogVisible(true); showDialog uses it to
     * decide whether to reshow or re-create the dialog.
     */
    private boolean wasVisible = false;

    /**
     * Synchronized so that two callers with the same key cannot both create a keyboard and
     * overwrite each other's map entry.
     */
    public static synchronized OnScreenKeyboard getInstance(int instance_key_0) {
        OnScreenKeyboard K;

        if (instances.containsKey(instance_key_0)) {
            K = (OnScreenKeyboard) instances.get(instance_key_0);
        } else {
            K = new OnScreenKeyboard(instance_key_0);
            instances.put(instance_key_0, K);
        }

        return K;
    }

    private OnScreenKeyboard(int instance_key_0) {
        instanceKey = instance_key_0;
        keyPanel = new ToolBarDialog();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Once prepare succeeds, later calls return at once. If prepare returns false, initialized
     * stays false and the next call tries again.
     */
    public void init() {
        if (initialized) {
            return;
        }
        if (keyPanel.prepare() == false) {
            return;
        }
        initialized = true;
// Apply initial settings
        int styleIndex = OSDToolBar.getInstance().sharedSettings.keyboardStyle;

        // A negative stored style falls back to style 1.
        if (styleIndex < 0) {
            styleIndex = 1;
        }
        keyPanel.setKeyHandler(AppSettings.keyListener);
        keyPanel.setStyle(styleIndex);
        keyPanel.applyOffset(0);
// Set layout
        layoutName = keyPanel.getLayoutName(styleIndex);
        keyPanel.expandToggle.addMouseListener(new KeyboardToggleListener(this));
        KeyboardLayoutListener ll = new KeyboardLayoutListener(this);

        keyPanel.layoutSelector.addActionListener(ll);
// Enlarge all sizes where the launcher asks for window padding
        if (AppLauncher.needsWindowPadding()) {
            // For example, the collapsed standard dialog grows from 423×224 to 443×244.
            narrowWidth += 20;
            wideWidth += 20;
            narrowWidthAlt += 20;
            wideWidthAlt += 20;
            height += 20;
        }
    }

    public boolean isDialogVisible() {
        if (dialog == null) {
            return false;
        } else {
            return dialog.isVisible();
        }
    }

    /**
     * The x coordinate goes into row and y into column, while locked stores expanded. Without a
     * dialog, a default CursorSettings is returned.
     */
    public CursorSettings captureState() {
        CursorSettings O = new CursorSettings();

        if (dialog != null) {
            O.row = dialog.getX();
            O.column = dialog.getY();
            O.active = dialog.isVisible();
            O.step = keyPanel.getStep();
            O.locked = expanded;
        }
        return O;
    }

    /**
     * Location is set both before and after setDialogVisible. If no dialog existed yet, that call
     * creates one at savedLocation, and the second setLocation moves it to the stored point. If
     * active is false and no dialog exists, nothing beyond the null check happens.
     */
    public void restoreState(CursorSettings O) {
        if (O == null) {
            return;
        }
        if (dialog != null) {
            dialog.setLocation(O.row, O.column);
        }
        setDialogVisible(O.active);
        if (dialog != null) {
            dialog.setLocation(O.row, O.column);
            applyExpanded(O.locked);
            keyPanel.setStep(O.step);
        }
    }

    /**
     * Uses the narrow width of the current layout with ">" when collapsed, its wide width with "<"
     * when expanded.
     */
    private void applyExpanded(boolean expanded) {
        this.expanded = expanded;
        int W;

        if (expanded == false) {
            W = altLayout ? narrowWidthAlt : narrowWidth;
            keyPanel.expandToggle.setText(">");
        } else {
            keyPanel.expandToggle.setText("<");
            W = altLayout ? wideWidthAlt : wideWidth;
        }
        // The panel is relaid out after the resize so its cells match the chosen width.
        dialog.setSize(W, height);
        keyPanel.relayout();
    }

    /**
     * An existing dialog goes through showDialog, which may re-create it under a new frame, and is
     * then forced visible. The first show calls init and builds a modeless JDialog owned by the
     * main component's root, or by no window when that root is not a Window.
     */
    public void setDialogVisible(boolean v) {
        if (v) {
            if (dialog != null) {
                wasVisible = true;
                showDialog();
                dialog.setVisible(true);
                return;
            }
            init();
            InputContext kbd = AppState.mainComponent.getParent().getInputContext();
            Locale lang = kbd.getLocale();
            Window parentWindow;
            Component parent = SwingUtilities.getRoot(AppState.mainComponent);

            if (parent instanceof Window) {
                parentWindow = (Window) parent;
            } else {
                parentWindow = null;
            }
            ownerWindow = parentWindow;
            dialog = new JDialog(parentWindow, "On-screen Keyboard", Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.getContentPane().add(keyPanel);
            dialog.setSize(narrowWidth, height);
            dialog.addWindowListener(new KeyboardCloseListener(this));
            // Default spot near the parent's bottom-right corner. For parent bounds
            // (0,0,1280,800), x0 = 1280-639-0-20 = 621 and y0 = 800-224-0-80 = 496. It uses
            // wideWidth, so the expanded width still fits, and negative results clamp to 0.
            if (savedLocation == null) {
                Rectangle pr = AppState.mainComponent.getParent().getBounds();
                int x0, y0;

                x0 = (pr.width - wideWidth - pr.x - 20);
                y0 = (pr.height - height - pr.y - 80);
                if (x0 < 0) {
                    x0 = 0;
                }
                if (y0 < 0) {
                    y0 = 0;
                }
                savedLocation = new Point(x0, y0);
            }
            dialog.setLocation(savedLocation);
            dialog.setResizable(false);
            dialog.setVisible(true);
            dialog.addWindowListener(new KeyboardActivationListener(this));
            // The stored offset is applied only when the dialog is first created.
            applyStoredOffset();
        } else {
            if (dialog != null) {
                savedLocation = dialog.getLocation();
                dialog.setVisible(false);
            }
        }
    }

    /**
     * A negative offset becomes 0, and 0 is never passed on, so only positive offsets reach the
     * panel; init already applied offset 0.
     */
    private void applyStoredOffset() {
        int delta = OSDToolBar.getInstance().sharedSettings.keyboardOffset;

        if (delta < 0) {
            delta = 0;
        }
        if (delta > 0) {
            keyPanel.applyOffset(delta);
        }
    }

    public static void hideAll() {
        for (Object k : instances.values()) {
            ((OnScreenKeyboard) k).hideDialog();
        }
    }

    public static void showAll() {
        for (Object k : instances.values()) {
            ((OnScreenKeyboard) k).showDialog();
        }
    }

    private void hideDialog() {
        // Acts only when the main component's root is a Frame. It records the current visibility
        // so that showDialog can restore it.
        if ((SwingUtilities.getRoot(AppState.mainComponent) instanceof Frame) == false) {
            return;
        }
        if (dialog == null) {
            return;
        }
        wasVisible = dialog.isVisible();
        dialog.setVisible(false);
    }

    private void showDialog() {
        Component parent = SwingUtilities.getRoot(AppState.mainComponent);

        if ((parent instanceof Frame) == false) {
            return;
        }
        if (dialog == null) {
            return;
        }
        Frame newOwner = (Frame) parent;

        // Same owner as before: restore the visibility recorded by hideDialog.
        if (newOwner == ownerWindow) {
            dialog.setVisible(wasVisible);
            return;
        }
        // The owner frame changed: re-create the dialog under the new frame
        if (wasVisible == false) {
            // A keyboard that was hidden stays under its old owner and is re-created only if it
            // was showing.
            return;
        }
        // Listeners and bounds are taken before dispose, so the close and activation handlers, the
        // size and the position all carry over to the new dialog.
        WindowListener[] L = dialog.getWindowListeners();
        Rectangle bounds = dialog.getBounds();

        dialog.setVisible(false);
        dialog.dispose();
        dialog = new JDialog(newOwner, "On-screen Keyboard", false);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.getContentPane().add(keyPanel);
        dialog.setBounds(bounds);
        int i;

        for (i = 0; i < L.length; i++) {
            dialog.addWindowListener(L[i]);
        }
        dialog.setResizable(false);
        dialog.setVisible(true);
        // Updating the owner lets the next showDialog take the same-owner branch, and lets the
        // activation listener read the new frame's locale.
        ownerWindow = newOwner;
        dialog.transferFocus();
        keyPanel.restoreFocus();
    }

    @Override
    public void onKeyEvent(KeyEvent K, boolean pressed) {
        // Key events are dropped while no dialog exists or while it is hidden.
        if ((dialog == null) || (dialog.isVisible() == false)) {
            return;
        }
        keyPanel.handleKey(K, pressed);
    }

    @Override
    public void setModifierStates(boolean ctrl, boolean shift, boolean alt, boolean altgr, boolean windows) {
        // Modifier states reach the toolbar every time, and reach the panel even while the dialog
        // is hidden. updateModifiers takes shift first, then alt and ctrl.
        OSDToolBar.getInstance().updateStates(ctrl, shift, alt);
        if (keyPanel != null) {
            keyPanel.updateModifiers(shift, alt, ctrl, altgr, windows);
        }
    }


    /**
     * Unlike applyExpanded, this flips the current state. With a movable key it also moves that
     * key and keyCells[79] to the same bounds: (377,27) 28×28 when collapsing and (425,55) 27×27
     * when expanding.
     */
    final void toggleExpanded() {
        int newWidth;

        if (expanded == true) {
            if (altLayout == true) {
                newWidth = narrowWidthAlt;
            } else {
                newWidth = narrowWidth;
            }
            if (keyPanel.hasMovableKey == true) {
                keyPanel.movableKey.setBounds(377, 27, 28, 28);
                keyPanel.keyCells[79].setBounds(377, 27, 28, 28);
            }
            keyPanel.expandToggle.setText(">");
        } else {
            keyPanel.expandToggle.setText("<");
            if (altLayout == true) {
                newWidth = wideWidthAlt;
            } else {
                newWidth = wideWidth;
            }
            if (keyPanel.hasMovableKey == true) {
                keyPanel.movableKey.setBounds(425, 55, 27, 27);
                keyPanel.keyCells[79].setBounds(425, 55, 27, 27);
            }
        }
        // Flipped only after the width is chosen, because the branches above read the old value.
        expanded = !expanded;
        dialog.setSize(newWidth, height);
        keyPanel.relayout();
        keyPanel.requestFocus();
    }
}
