package com.jalvoro.javaclient;

/**
 * A device found on the LAN. flags 0x8000 = the entry carries its own port and hides its alias.
 */
public class VirtualDeviceEntry {

    public String name, address, alias, port;
    public int flags, inUse, value;
    public long lastSeen;
}
