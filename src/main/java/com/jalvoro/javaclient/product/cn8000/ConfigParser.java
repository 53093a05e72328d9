package com.jalvoro.javaclient.product.cn8000;

import java.util.Properties;

/**
 * The decrypted server configuration (event 13): text lines of key=value.
 */
class ConfigParser {
    final Properties values = new Properties();

    boolean parse(byte[] data, int length) {
        values.clear();
        for (String line : new String(data, 0, length).split("\r?\n")) {
            int eq = line.indexOf('=');
            if (line.isEmpty()) {
                continue;
            }
            if (eq <= 0) {
                return false;
            }
            values.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return true;
    }
}
