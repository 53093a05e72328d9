package aten.OSDToolBar;

import aten.component.FloatingToolbar;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Hover and click handling for an OSDButton. A button with listeners shows its first label through
 * the first listener, an OSDToolBar or a FloatingToolbar. A button with none but with userData
 * hides itself and shows that toolbar in its place.
 */
class ButtonHoverHandler extends MouseAdapter {
    final OSDButton button;

    ButtonHoverHandler(final OSDButton b) {
        button = b;
    }

    @Override
    public void mouseEntered(MouseEvent evt) {
        if (button.listeners.size() > 0) {
            if (button.listeners.elementAt(0) instanceof FloatingToolbar)
                ((FloatingToolbar) button.listeners.elementAt(0)).showStatus(true, button.labels[0]);
            else
                ((OSDToolBar) button.listeners.elementAt(0)).showMessage(true, button.labels[0]);
            if (button.enabled == true) {
                button.setCursor(button.handCursor);
            }
        } else if (button.userData != null) {
            ((OSDToolBar) button.userData).moveTo(button.getLocation());
            ((OSDToolBar) button.userData).setVisible(true);
            button.setVisible(false);
        }
        button.armed = true;
        // Repaints the grandparent so the change in armed state is drawn.
        button.getParent().getParent().repaint();
    }

    @Override
    public void mouseExited(MouseEvent evt) {
        if (button.listeners.size() > 0) {
            if (button.listeners.elementAt(0) instanceof FloatingToolbar)
                ((FloatingToolbar) button.listeners.elementAt(0)).showStatus(false, button.labels[0]);
            else
                ((OSDToolBar) button.listeners.elementAt(0)).showMessage(false, button.labels[0]);
            button.setCursor(button.originalCursor);
        }
        button.armed = false;
        button.getParent().getParent().repaint();
    }

    @Override
    public void mouseClicked(MouseEvent evt) {
        // The action runs on its own thread, so this handler returns at once.
        new Thread(new ButtonClickTask(this, evt)).start();
    }
}
