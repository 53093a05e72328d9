package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards an Ok button click to closeFromButton.
 */
class OkListener
    implements ActionListener
{

    OkListener(AboutDialog aboutdialog)
    {
        owner = aboutdialog;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.closeFromButton(actionevent);
    }

    final AboutDialog owner;
}
