package com.jalvoro.javaclient;

/**
 * One on-screen-display command of the device (command 6 = load), with its geometry and data.
 */
public class DeviceMessage {

    public int sourceId, command, channel, subChannel, flags, sequence, x, y, width, height, x2, y2;
    public int mode, subMode, mode2, value1, value2, offset, dataLength, param1, param2, param3, extra, targetMedia;
    public byte[] data;
}
