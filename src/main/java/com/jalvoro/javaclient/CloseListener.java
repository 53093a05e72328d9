package com.jalvoro.javaclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window's close request to closeFromWindow.
 */
class CloseListener extends WindowAdapter
{

    CloseListener(AboutDialog aboutdialog)
    {
        super();
        owner = aboutdialog;
    }

    public void windowClosing(WindowEvent windowevent)
    {
        owner.closeFromWindow(windowevent);
    }

    final AboutDialog owner;
}
