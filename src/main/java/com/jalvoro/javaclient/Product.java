package com.jalvoro.javaclient;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

public abstract interface Product
{
  public abstract void initialize(int paramInt1, int paramInt2, int paramInt3);

  public abstract void start2();

  public abstract String getName();

  public abstract void setScreenHandler(ScreenHandler paramScreenHandler);

  public abstract void attachFrame(JFrame paramJFrame);

  public abstract boolean handleEvent(CommandChannel paramchannelObject);

  public abstract void stop();

  public abstract boolean isFeatureEnabled(int paramInt);

  public abstract boolean isOptionSupported(int paramInt);

  public abstract ImageGeometry getSession();

  public abstract boolean isConnected();

  public abstract int processCommand(int paramInt, Command paramCommand);

  public abstract int handleRequest(int paramInt1, int paramInt2);

  public abstract int handleMouse(MouseEvent paramMouseEvent, int paramInt1, int paramInt2, int paramInt3);

  public abstract int handleKey(PacketData paramPacketData);

  public abstract int handleMessage(Message paramessage);

  public abstract void setMousePosition(Point paramPoint);

  public abstract void refresh();

  public abstract int handleData(int paramInt1, VMDataStruct paramVMDataStruct);

  public abstract void release();
}
