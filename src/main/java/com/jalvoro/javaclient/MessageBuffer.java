package com.jalvoro.javaclient;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SocketChannel;

/**
 * Collects the bytes a broker client sends on its channel.
 */
class MessageBuffer {
    final SocketChannel channel;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    MessageBuffer(SocketChannel channel) {
        this.channel = channel;
    }

    void append(byte[] data, int len) {
        bytes.write(data, 0, len);
    }
}
