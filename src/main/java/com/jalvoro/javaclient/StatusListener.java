package com.jalvoro.javaclient;

public abstract interface StatusListener
{
  public abstract void setPercent(int paramInt);

  public abstract void setStep(int paramInt);

  public abstract void finish();
}
