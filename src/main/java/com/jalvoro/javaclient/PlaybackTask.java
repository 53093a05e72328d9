/*
 * Carries playMacro's arguments onto a new thread, where run replays the key records through
 * MacroManager.playEvents, which holds the owner's playing flag for the whole playback.
 */
package com.jalvoro.javaclient;

import java.awt.Component;
import java.util.Vector;

class PlaybackTask
  implements Runnable
{
  final Component component;
  final int mode;
  final Vector events;
  final MacroManager owner;

  PlaybackTask(MacroManager owner, Component component, int mode, Vector events)
  {
    this.owner = owner;
    this.component = component;
    this.mode = mode;
    this.events = events;
  }

  @Override
  public void run()
  {
    this.owner.playEvents(this.component, this.mode, this.events);
  }
}
