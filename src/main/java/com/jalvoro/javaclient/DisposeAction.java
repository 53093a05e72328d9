package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer callback: disposes the owning wait dialog whenever the timer fires.
 */
class DisposeAction implements ActionListener
{
    final TimedWaitDialog owner;

    DisposeAction(TimedWaitDialog wd)
    {
        owner = wd;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        owner.dispose();
    }
}
