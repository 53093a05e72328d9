package com.jalvoro.javaclient;

/**
 * Hides the password of a login request: byte i is XORed with key[i % key.length] ^
 * value[i % value.length]. version is the login version byte the request carries.
 */
public class KeyedCipher {

    private byte[] key;
    private byte[] value;
    public byte version;

    public KeyedCipher(byte[] key, byte[] value, byte version) {
        this.key = key;
        this.value = value;
        this.version = version;
    }

    public byte[] apply(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length] ^ value[i % value.length]);
        }
        return out;
    }
}
