package com.jalvoro.javaclient;

import java.awt.image.BufferedImage;

public abstract interface ScreenHandler
{
  public abstract void setVideoMode(int paramInt);

  public abstract void setSession(int paramInt, ImageGeometry paramImageGeometry);

  public abstract void updateRegion(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean);

  public abstract void setOptions(int paramInt, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4, boolean paramBoolean5);

  public abstract void setKeyState(int paramInt, PacketData paramPacketData);

  public abstract void clearDisplay(int paramInt);

  public abstract void sendRegion(int paramInt1, int paramInt2, DataFrame paramclass);

  public abstract VMDataStruct exchangeData(int paramInt1, int paramInt2, VMDataStruct paramVMDataStruct);

  public abstract BufferedImage captureFrame(int paramInt);
}
