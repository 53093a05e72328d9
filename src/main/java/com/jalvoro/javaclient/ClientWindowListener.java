package com.jalvoro.javaclient;

import com.jalvoro.javaclient.product.session.DebugUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Links window events to the session: closing ends it, and gaining or losing focus turns the key
 * hook on or off.
 */
class ClientWindowListener extends WindowAdapter 
{
  final ClientSession owner;

  ClientWindowListener(ClientSession parent)
  {
    owner = parent;
  }

  @Override
  public void windowClosing(WindowEvent e) 
  {
    // Set before closeSession, so the flag is already visible during teardown.
    ClientSession.exitRequested.set(true);
    DebugUtil.logMessage(" users clicked exit button.");
    owner.closeSession();
  }

  @Override
  public void windowActivated(WindowEvent e)
  {
    // The window is null after a disconnect, so focus events then do nothing.
    if (owner.window != null)
      owner.window.enableKeyHook(e);
  }

  @Override
  public void windowDeactivated(WindowEvent e) 
  {
    if (owner.window != null)
      owner.window.disableKeyHook(e);
  }
}
