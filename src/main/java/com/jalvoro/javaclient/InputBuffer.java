package com.jalvoro.javaclient;

/**
 * Parser of a device record that a product recognises by its signature bytes.
 */
public interface InputBuffer {

    byte[] getSignature();

    int parse(byte[] in, int len, VirtualDeviceEntry out);
}
