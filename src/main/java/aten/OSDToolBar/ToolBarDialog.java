package aten.OSDToolBar;

import aten.core.AppSettings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Key panel of the on-screen keyboard. Keys sit on a 27 px grid (positions below in quarter
 * keys): the main block always, F13-F24 (block 1) only in the "Extended" layout, and the
 * navigation and number pad keys (block 2) only when expanded; the extended layout moves block 2
 * right by 54 px. Modifier keys latch until the next key; in "Hold" style a key is released when
 * the mouse button is, in "Click" style at once. Events go to the key handler.
 */
public class ToolBarDialog extends JPanel implements ActionListener {
    static final String PLAIN = "`1234567890-=[]\\;',./";
    static final String SHIFTED = "~!@#$%^&*()_+{}|:\"<>?";
    static final String[] ROWS = { "`1234567890-=", "qwertyuiop[]\\", "asdfghjkl;'", "zxcvbnm,./" };
    // keyCode, x, row, width, height (rows), key location
    static final int[][] KEYS = { { KeyEvent.VK_BACK_SPACE, 52, 1, 8, 1, 1 }, { KeyEvent.VK_TAB, 0, 2, 6, 1, 1 },
            { KeyEvent.VK_CAPS_LOCK, 0, 3, 7, 1, 1 }, { KeyEvent.VK_ENTER, 51, 3, 9, 1, 1 },
            { KeyEvent.VK_SHIFT, 0, 4, 9, 1, 2 }, { KeyEvent.VK_SHIFT, 49, 4, 11, 1, 3 },
            { KeyEvent.VK_CONTROL, 0, 5, 6, 1, 2 }, { KeyEvent.VK_WINDOWS, 6, 5, 5, 1, 2 },
            { KeyEvent.VK_ALT, 11, 5, 5, 1, 2 }, { KeyEvent.VK_SPACE, 16, 5, 23, 1, 1 },
            { KeyEvent.VK_ALT, 39, 5, 5, 1, 3 }, { KeyEvent.VK_WINDOWS, 44, 5, 5, 1, 3 },
            { KeyEvent.VK_CONTEXT_MENU, 49, 5, 5, 1, 1 }, { KeyEvent.VK_CONTROL, 54, 5, 6, 1, 3 },
            { KeyEvent.VK_PRINTSCREEN, 61, 0, 4, 1, 1 }, { KeyEvent.VK_SCROLL_LOCK, 65, 0, 4, 1, 1 },
            { KeyEvent.VK_PAUSE, 69, 0, 4, 1, 1 }, { KeyEvent.VK_INSERT, 61, 1, 4, 1, 1 },
            { KeyEvent.VK_HOME, 65, 1, 4, 1, 1 }, { KeyEvent.VK_PAGE_UP, 69, 1, 4, 1, 1 },
            { KeyEvent.VK_DELETE, 61, 2, 4, 1, 1 }, { KeyEvent.VK_END, 65, 2, 4, 1, 1 },
            { KeyEvent.VK_PAGE_DOWN, 69, 2, 4, 1, 1 }, { KeyEvent.VK_UP, 65, 4, 4, 1, 1 },
            { KeyEvent.VK_LEFT, 61, 5, 4, 1, 1 }, { KeyEvent.VK_DOWN, 65, 5, 4, 1, 1 },
            { KeyEvent.VK_RIGHT, 69, 5, 4, 1, 1 }, { KeyEvent.VK_NUM_LOCK, 74, 1, 4, 1, 4 },
            { KeyEvent.VK_DIVIDE, 78, 1, 4, 1, 4 }, { KeyEvent.VK_MULTIPLY, 82, 1, 4, 1, 4 },
            { KeyEvent.VK_SUBTRACT, 86, 1, 4, 1, 4 }, { KeyEvent.VK_NUMPAD7, 74, 2, 4, 1, 4 },
            { KeyEvent.VK_NUMPAD8, 78, 2, 4, 1, 4 }, { KeyEvent.VK_NUMPAD9, 82, 2, 4, 1, 4 },
            { KeyEvent.VK_ADD, 86, 2, 4, 2, 4 }, { KeyEvent.VK_NUMPAD4, 74, 3, 4, 1, 4 },
            { KeyEvent.VK_NUMPAD5, 78, 3, 4, 1, 4 }, { KeyEvent.VK_NUMPAD6, 82, 3, 4, 1, 4 },
            { KeyEvent.VK_NUMPAD1, 74, 4, 4, 1, 4 }, { KeyEvent.VK_NUMPAD2, 78, 4, 4, 1, 4 },
            { KeyEvent.VK_NUMPAD3, 82, 4, 4, 1, 4 }, { KeyEvent.VK_ENTER, 86, 4, 4, 2, 4 },
            { KeyEvent.VK_NUMPAD0, 74, 5, 8, 1, 4 }, { KeyEvent.VK_DECIMAL, 82, 5, 4, 1, 4 } };
    static final String[] LABELS = { "Back", "Tab", "Caps", "Enter", "Shift", "Shift", "Ctrl", "Win", "Alt", "",
            "Alt", "Win", "Menu", "Ctrl", "PrtSc", "ScrLk", "Pause", "Ins", "Home", "PgUp", "Del", "End", "PgDn",
            "\u2191", "\u2190", "\u2193", "\u2192", "Num", "/", "*", "-", "7", "8", "9", "+", "4", "5", "6", "1",
            "2", "3", "Enter", "0", "." };
    static final Color UP = new Color(230, 230, 230), HOVER = Color.WHITE, DOWN = Color.GRAY;

    public JLabel expandToggle = new JLabel(">", SwingConstants.CENTER);
    public JComboBox layoutSelector = new JComboBox(new String[] { "Standard", "Extended" });
    public JComboBox zoomBox = new JComboBox(new String[] { "Small", "Medium", "Large" });
    public JComboBox cursorBox = new JComboBox(new String[] { "Hold", "Click" });
    boolean hasMovableKey = false;
    Component movableKey = null;
    LayoutCell[] keyCells = null;
    boolean[] latched, down;
    int hover = -1, pressed = -1, style = 1;
    boolean alt = false, capsLock = false;
    KeyListener keyHandler = null;
    public KeyEvent keyEvent;

    public ToolBarDialog() {
        super(null);
        setPreferredSize(new Dimension(413, 190));
    }

    private void addKey(Vector v, int code, String text, char c, int x, int row, int w, int h, int loc, int block) {
        LayoutCell cell = new LayoutCell();
        JLabel l = new JLabel(text, SwingConstants.CENTER);

        l.setOpaque(true);
        l.setBackground(UP);
        l.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        cell.configure(x * 27 / 4, row * 27, w * 27 / 4 - 1, h * 27 - 1, code, c, loc, block, l);
        add(cell.getLabel());
        v.add(cell);
    }

    /**
     * Builds the keys and controls once.
     */
    public boolean prepare() {
        if (keyCells != null) {
            return true;
        }
        Vector v = new Vector();
        int i, r;

        addKey(v, KeyEvent.VK_ESCAPE, "Esc", (char) 27, 0, 0, 4, 1, 1, 0);
        for (i = 0; i < 12; i++) {
            addKey(v, KeyEvent.VK_F1 + i, "F" + (i + 1), KeyEvent.CHAR_UNDEFINED, 8 + i / 4 * 18 + i % 4 * 4, 0, 4, 1, 1, 0);
            addKey(v, KeyEvent.VK_F13 + i, "F" + (i + 13), KeyEvent.CHAR_UNDEFINED, 61 + i % 2 * 4, i / 2, 4, 1, 1, 1);
        }
        for (r = 0; r < ROWS.length; r++) {
            for (i = 0; i < ROWS[r].length(); i++) {
                char c = ROWS[r].charAt(i);

                addKey(v, KeyEvent.getExtendedKeyCodeForChar(c), String.valueOf(c).toUpperCase(), c,
                        new int[] { 0, 6, 7, 9 }[r] + i * 4, r + 1, (c == '\\') ? 6 : 4, 1, 1, 0);
            }
        }
        for (i = 0; i < KEYS.length; i++) {
            int[] k = KEYS[i];
            char c = KeyEvent.CHAR_UNDEFINED;

            if ("\b\t\n ".indexOf(k[0]) >= 0) {
                c = (char) k[0];
            } else if (k[5] == 4 && k[0] != KeyEvent.VK_NUM_LOCK) {
                c = LABELS[i].charAt(0);
            }
            addKey(v, k[0], LABELS[i], c, k[1], k[2], k[3], k[4], k[5], (k[1] >= 61) ? 2 : 0);
        }
        keyCells = (LayoutCell[]) v.toArray(new LayoutCell[v.size()]);
        latched = new boolean[keyCells.length];
        down = new boolean[keyCells.length];
        layoutSelector.setBounds(0, 165, 95, 22);
        cursorBox.setBounds(100, 165, 70, 22);
        zoomBox.setBounds(175, 165, 75, 22);
        zoomBox.setSelectedIndex(1);
        cursorBox.setSelectedIndex(style);
        add(layoutSelector);
        add(cursorBox);
        add(zoomBox);
        add(expandToggle);
        layoutSelector.addActionListener(this);
        cursorBox.addActionListener(new SelectionActionListener(this));
        zoomBox.addActionListener(new RefreshSelectionListener(this));
        addMouseListener(new KeyboardPanelMouseAdapter(this));
        addMouseMotionListener(new OwnerMouseMotionForwarder(this));
        setStep(1);
        relayout();
        return true;
    }

    public void setKeyHandler(KeyListener handler) {
        keyHandler = handler;
    }

    /**
     * Style 0 is "Hold", any other value "Click".
     */
    public void setStyle(int s) {
        style = (s == 0) ? 0 : 1;
        if (cursorBox.getSelectedIndex() != style) {
            cursorBox.setSelectedIndex(style);
        }
    }

    public String getLayoutName(int s) {
        return (String) cursorBox.getItemAt((s == 0) ? 0 : 1);
    }

    public int getPrimaryState() {
        return style;
    }

    public void applyOffset(int n) {
        if (n < layoutSelector.getItemCount() && layoutSelector.getSelectedIndex() != n) {
            layoutSelector.setSelectedIndex(n);
        }
    }

    public int getSecondaryState() {
        return layoutSelector.getSelectedIndex();
    }

    public int getStep() {
        return zoomBox.getSelectedIndex();
    }

    /**
     * Key label size: 0 small, 1 medium, 2 large.
     */
    public void setStep(int n) {
        if (n < 0 || n > 2) {
            n = 1;
        }
        if (zoomBox.getSelectedIndex() != n) {
            zoomBox.setSelectedIndex(n);
        }
        Font f = new Font("Dialog", Font.PLAIN, 8 + 2 * n);

        for (int i = 0; i < keyCells.length; i++) {
            keyCells[i].label.setFont(f);
        }
    }

    public void actionPerformed(ActionEvent e) {
        relayout();
    }

    /**
     * Shows the blocks for the current width (expandToggle reads "<" when expanded) and layout,
     * and takes the width they need as the preferred size.
     */
    public void relayout() {
        boolean ext = layoutSelector.getSelectedIndex() == 1;
        boolean wide = expandToggle.getText().equals("<");

        setPreferredSize(new Dimension(413 + (ext ? 54 : 0) + (wide ? 216 : 0), 190));

        for (int i = 0; i < keyCells.length; i++) {
            LayoutCell c = keyCells[i];

            if (ext != alt && c.margin == 2) {
                c.shiftX(ext ? 54 : -54);
            }
            c.getLabel().setVisible(c.margin == 0 || ((c.margin == 1) ? ext : wide));
        }
        alt = ext;
        expandToggle.setBounds(ext ? 439 : 385, 165, 20, 22);
        repaint();
    }

    private void paintCell(int i) {
        if (i >= 0) {
            keyCells[i].label.setBackground((latched[i] || down[i]) ? DOWN : (i == hover) ? HOVER : UP);
        }
    }

    private int cellAt(Point p) {
        for (int i = 0; i < keyCells.length; i++) {
            if (keyCells[i].label.isVisible() && keyCells[i].bounds.contains(p)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isModifier(int code) {
        return code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                || code == KeyEvent.VK_WINDOWS;
    }

    private int modifiers() {
        int m = 0;

        for (int i = 0; i < keyCells.length; i++) {
            if (latched[i]) {
                int code = keyCells[i].slot;

                m |= (code == KeyEvent.VK_SHIFT) ? InputEvent.SHIFT_DOWN_MASK : (code == KeyEvent.VK_CONTROL)
                        ? InputEvent.CTRL_DOWN_MASK : (code == KeyEvent.VK_ALT) ? InputEvent.ALT_DOWN_MASK : 0;
            }
        }
        return m;
    }

    /**
     * The key's character as shifted or controlled by the latched modifiers.
     */
    private char charOf(LayoutCell c, int m) {
        char ch = c.shortcut;
        int i = PLAIN.indexOf(ch);

        if ((m & InputEvent.SHIFT_DOWN_MASK) != 0 && ch != KeyEvent.CHAR_UNDEFINED) {
            ch = (i >= 0) ? SHIFTED.charAt(i) : Character.toUpperCase(ch);
        }
        if (capsLock && Character.isLetter(ch)) {
            ch = Character.isUpperCase(ch) ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
        }
        if ((m & InputEvent.CTRL_DOWN_MASK) != 0 && Character.isLetter(ch)) {
            ch = (char) (Character.toUpperCase(ch) - 64);
        }
        return ch;
    }

    private void send(int i, boolean press) {
        LayoutCell c = keyCells[i];
        int m = modifiers();

        sendKey(this, m, c.slot, charOf(c, m), c.priority, press);
    }

    public void handleMouse(MouseEvent e, boolean press) {
        if (!press) {
            if (pressed >= 0) {
                reset();
            }
            return;
        }
        int i = cellAt(e.getPoint());

        if (i < 0) {
            return;
        }
        if (isModifier(keyCells[i].slot)) {
            latched[i] = !latched[i];
            send(i, latched[i]);
            paintCell(i);
            return;
        }
        pressed = i;
        down[i] = true;
        send(i, true);
        paintCell(i);
        if (style != 0) {
            reset();
        }
    }

    /**
     * Releases a held key, then every latched modifier.
     */
    public void reset() {
        int i = pressed;

        if (i >= 0) {
            pressed = -1;
            send(i, false);
            down[i] = false;
            paintCell(i);
        }
        for (i = 0; i < keyCells.length; i++) {
            if (latched[i]) {
                latched[i] = false;
                send(i, false);
                paintCell(i);
            }
        }
    }

    public void handleMouseExit(MouseEvent e) {
        int i = hover;

        hover = -1;
        paintCell(i);
        reset();
    }

    public void handleMouseMove(MouseEvent e) {
        int i = cellAt(e.getPoint());

        if (i != hover) {
            int old = hover;

            hover = i;
            paintCell(old);
            paintCell(i);
        }
    }

    private void mark(int code, int loc, boolean on) {
        for (int i = 0; i < keyCells.length; i++) {
            if (keyCells[i].slot == code && (loc <= 1 || keyCells[i].priority == loc)) {
                down[i] = on;
                paintCell(i);
            }
        }
    }

    /**
     * Shows a physical key press or release on the panel.
     */
    public void handleKey(KeyEvent e, boolean pressed) {
        mark(e.getKeyCode(), e.getKeyLocation(), pressed);
    }

    public void updateModifiers(boolean shift, boolean alt, boolean ctrl, boolean altgr, boolean windows) {
        if (keyCells == null) {
            return;
        }
        mark(KeyEvent.VK_SHIFT, 0, shift);
        mark(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT, alt);
        mark(KeyEvent.VK_CONTROL, 0, ctrl);
        mark(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT, altgr);
        mark(KeyEvent.VK_WINDOWS, 0, windows);
    }

    private void tap(int code, int loc) {
        sendKey(this, 0, code, KeyEvent.CHAR_UNDEFINED, loc, true);
        sendKey(this, 0, code, KeyEvent.CHAR_UNDEFINED, loc, false);
    }

    void toggleNumLock() {
        tap(KeyEvent.VK_NUM_LOCK, KeyEvent.KEY_LOCATION_NUMPAD);
    }

    void toggleCapsLock() {
        tap(KeyEvent.VK_CAPS_LOCK, KeyEvent.KEY_LOCATION_STANDARD);
    }

    void toggleScrollLock() {
        tap(KeyEvent.VK_SCROLL_LOCK, KeyEvent.KEY_LOCATION_STANDARD);
    }

    /**
     * Hands one key event to the key handler; a press with a character is followed by the typed
     * event. Nothing is sent while no handler is set.
     */
    public void sendKey(Component src, int mods, int keyCode, char keyChar, int keyLocation, boolean pressed) {
        if (keyHandler == null) {
            return;
        }
        if (pressed && keyCode == KeyEvent.VK_CAPS_LOCK) {
            capsLock = !capsLock;
        }
        long now = System.currentTimeMillis();

        if (!pressed) {
            keyHandler.keyReleased(new KeyEvent(src, KeyEvent.KEY_RELEASED, now, mods, keyCode, keyChar, keyLocation));
            return;
        }
        keyEvent = new KeyEvent(src, KeyEvent.KEY_PRESSED, now, mods, keyCode, keyChar, keyLocation);
        keyHandler.keyPressed(keyEvent);
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            keyHandler.keyTyped(new KeyEvent(src, KeyEvent.KEY_TYPED, now, mods, KeyEvent.VK_UNDEFINED, keyChar,
                    KeyEvent.KEY_LOCATION_UNKNOWN));
        }
    }

    /**
     * Gives the keyboard focus back to the remote view.
     */
    public static void restoreFocus() {
        if (AppSettings.component != null) {
            AppSettings.component.requestFocusInWindow();
        }
    }
}
