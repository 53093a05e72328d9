package com.jalvoro.javaclient;

/**
 * Shows any pending error, then exits unless a message is already showing.
 */
class SessionCheckTask implements Runnable 
{
  final ClientSession owner;
  
  SessionCheckTask(ClientSession parent)
  {
    owner = parent;
  }
  
  @Override
  public void run() 
  {
    if (owner.showErrorMessage() != 1)
      AppLauncher.exit(0);
  }
}
