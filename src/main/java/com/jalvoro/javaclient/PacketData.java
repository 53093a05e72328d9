package com.jalvoro.javaclient;

import java.util.Vector;

/**
 * Event payload handed to the window. repeat defaults to 1.
 */
public class PacketData 
{

  public int type;
  public String name;
  public int repeat = 1;

  public Vector items;
  public ServerInfo server;
  
  public int rows, cols;
  public Object [] args;
  
}
