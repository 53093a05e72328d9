package com.jalvoro.javaclient;

/**
 * The device's port (outlet) list. states bits: 0x01 remote, 0x20 pending, 0x80 on.
 */
public class ChannelList {

    public int count;
    public int[] numbers, subNumbers, attributes, states;
    public String[] names, labels;

    public void allocate(int n) {
        count = n;
        numbers = new int[n];
        subNumbers = new int[n];
        attributes = new int[n];
        states = new int[n];
        names = new String[n];
        labels = new String[n];
    }
}
