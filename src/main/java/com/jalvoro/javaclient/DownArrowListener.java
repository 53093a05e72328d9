package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards a down-arrow click to onMoveDown.
 */
class DownArrowListener
    implements ActionListener
{

    DownArrowListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.onMoveDown(actionevent);
    }

    final VirtualMediaDialog owner;
}
