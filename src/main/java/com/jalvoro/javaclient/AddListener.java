package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards an Add click to showAddMenu.
 */
class AddListener
    implements ActionListener
{

    AddListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.showAddMenu(actionevent);
    }

    final VirtualMediaDialog owner;
}
