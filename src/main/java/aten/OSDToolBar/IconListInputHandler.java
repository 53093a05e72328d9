package aten.OSDToolBar;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * A click on a row or the space key on the selected row flips that row's entry in the check array
 * shared with IconListCellRenderer, then repaints the list.
 */
class IconListInputHandler extends MouseAdapter implements KeyListener {
    final JList list;
    final boolean[] checked;

    IconListInputHandler(JList list, boolean[] checks) {
        this.list = list;
        checked = checks;
    }

    private void toggle(int row) {
        if (row < 0 || row >= checked.length) {
            return;
        }
        checked[row] = !checked[row];
        list.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        toggle(list.locationToIndex(e.getPoint()));
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            toggle(list.getSelectedIndex());
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
