package com.jalvoro.javaclient;

/**
 * A key sequence: count key codes with their event types (401 press, 402 release); position is
 * the next one to send.
 */
public class Callback {

    public int[] keyCodes;
    public int[] eventTypes;
    public int count, position;
    public long lastTime;
    public boolean completed;
}
