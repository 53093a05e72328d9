package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards an Exit click to onExit.
 */
class ExitListener
    implements ActionListener
{

    ExitListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.onExit(actionevent);
    }

    final VirtualMediaDialog owner;
}
