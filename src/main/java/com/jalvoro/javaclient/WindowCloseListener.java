package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the closing of the virtual media dialog to unmountExtras.
 */
class WindowCloseListener
    extends WindowAdapter
{

    WindowCloseListener(VirtualMediaDialog virtualmediadialog)
    {
        owner = virtualmediadialog;
    }

    public void windowClosing(WindowEvent windowevent)
    {
        owner.unmountExtras(windowevent);
    }

    final VirtualMediaDialog owner;
}
