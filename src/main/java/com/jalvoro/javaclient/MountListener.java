package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a Mount click to onMount.
 */
class MountListener
    implements ActionListener
{

    MountListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.onMount(actionevent);
    }

    final VirtualMediaDialog owner;
}
