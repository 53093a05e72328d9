package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a Remove click to onRemove.
 */
class RemoveListener
    implements ActionListener
{

    RemoveListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.onRemove(actionevent);
    }

    final VirtualMediaDialog owner;
}
