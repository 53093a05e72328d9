package com.jalvoro.javaclient;

import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * One client of the session broker: the login a viewer presents (host, user, password), and on
 * the broker's side its session id, channel, received bytes, last activity and, for the root
 * entry, the known clients.
 */
public class AuthParams {
    public String host;
    public String user;
    public String password;
    String sessionId;
    SocketChannel channel;
    MessageBuffer buffer;
    long lastActive;
    List clients;
}
