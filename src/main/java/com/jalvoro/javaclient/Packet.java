package com.jalvoro.javaclient;

/**
 * A tunnel or virtual-media packet: buffer/count is the plain input, data/length what goes on
 * the wire, result/resultLength the decoded reply.
 */
public class Packet {

    public int id, size, count, length, offset, channel, frameId, resultLength, code, value;
    public byte[] buffer, data, result;
}
