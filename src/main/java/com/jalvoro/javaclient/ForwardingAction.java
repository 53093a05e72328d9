/*
 * Action that passes each event to the first listener in its array only; an empty array makes it
 * do nothing.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;

final class ForwardingAction extends AbstractAction {
    final ActionListener[] listeners;

    ForwardingAction(ActionListener[] listeners) {
        // Keeps the caller's array itself, so later changes to its elements are seen.
        this.listeners = listeners;
    }

    public void actionPerformed(ActionEvent e) {
        if (this.listeners.length > 0) {
            this.listeners[0].actionPerformed(e);
        }
    }
}
