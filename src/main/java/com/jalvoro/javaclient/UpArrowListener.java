package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards an up-arrow click to onMoveUp.
 */
class UpArrowListener
    implements ActionListener
{

    UpArrowListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.onMoveUp(actionevent);
    }

    final VirtualMediaDialog owner;
}
