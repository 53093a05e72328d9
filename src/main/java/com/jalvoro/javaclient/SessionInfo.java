package com.jalvoro.javaclient;

import java.io.Serializable;

public class SessionInfo implements Serializable
{
  public int sessionId;
  public int flags;
  public int timeout;
  public String username;
  public byte[] payload;
}
