package com.jalvoro.javaclient;

import java.util.Vector;

/**
 * Argument of Product.processCommand: the fields a command id uses.
 */
public class Command {

    public int value, param, arg1, arg2, arg3, type, length, offset;
    public String text;
    public Object extra;
    public byte[] data;
    public Vector macros;
}
