package com.jalvoro.javaclient;

/**
 * Argument of Product.handleMessage (type 100..108 TV-wall actions, 0x69 exit).
 */
public class Message {

    public int type, flags, param, step;
    public Object data;
    public boolean arg1, arg2;
    public PortInfo portInfo;
}
