package com.jalvoro.javaclient;

/**
 * Argument of ScreenHandler.sendRegion: bytes in data/offset/length, an object (ClipboardData,
 * ChannelList, PeripheralLink) in payload; channel is -1 when the command has none.
 */
public class DataFrame {

    public int value, offset, length;
    public int channel = -1;
    public boolean dirty;
    public byte[] data;
    public Object payload;
}
