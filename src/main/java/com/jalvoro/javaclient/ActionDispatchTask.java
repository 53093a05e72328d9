/*
 * Runs on the Swing event thread, posted by MacroManager.dispatchAction, and turns a system macro
 * number into an ActionEvent for the host's ToolBarPanel. Action 5 flips the cursor toggle that is
 * kept in the owner's toggleState from one run to the next.
 */
package com.jalvoro.javaclient;

import java.awt.event.ActionEvent;

class ActionDispatchTask
  implements Runnable
{
  final int action;
  final MacroManager owner;

  ActionDispatchTask(MacroManager owner, int action)
  {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void run()
  {
    ToolBarPanel toolbar = this.owner.host.getToolbar();
    // Numbers 0 to 4 follow the system macro order in MacroManager; any other number, such as the
    // substitutes 6 and 7, does nothing.
    switch (this.action)
    {
    case 0:
      toolbar.handleAction(new ActionEvent(this, 0, "Exit"));
      break;
    case 1:
      toolbar.handleAction(new ActionEvent(this, 0, "Settings"));
      break;
    case 2:
      toolbar.handleAction(new ActionEvent(this, 0, "ToggleOsd"));
      break;
    case 3:
      toolbar.handleAction(new ActionEvent(this, 0, "CaliMouse"));
      break;
    case 4:
      toolbar.handleAction(new ActionEvent(this, 0, "AUTO_SYNC"));
      break;
    case 5:
      // on first use, take the current cursor state from the session settings
      if (this.owner.toggleState == -1)
      {
        if (ApplicationRegistry.forSession(this.owner.host.getSession().getTargetId()).getSettings().getCursorMode() == 2)
          this.owner.toggleState = 1;
        else {
          this.owner.toggleState = 0;
        }
      }
      ActionEvent e;
      // State 0 sends cursorCommands[2] and state 1 sends cursorCommands[1], flipping the state
      // each time; with cursor mode 2, the first run sends cursorCommands[1].
      if (this.owner.toggleState == 0)
      {
        e = new ActionEvent(this, 0, ToolBarPanel.cursorCommands[2]);

        this.owner.toggleState = 1;
      }
      else {
        this.owner.toggleState = 0;
        e = new ActionEvent(this, 0, ToolBarPanel.cursorCommands[1]);
      }

      toolbar.handleAction(e);
      break;
    default:
      break;
    }
  }
}
