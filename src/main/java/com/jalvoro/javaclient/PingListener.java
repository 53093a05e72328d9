package com.jalvoro.javaclient;

/**
 * Receiver of the native module's USB ping replies.
 */
public interface PingListener {
}
