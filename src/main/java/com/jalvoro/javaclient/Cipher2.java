package com.jalvoro.javaclient;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Padded block cipher of the session frames: AES with the 32-byte key given to init, ECB mode,
 * PKCS#5 padding (so 1..16 bytes are added). Until init is called it passes bytes unchanged.
 */
public class Cipher2 {

    private SecretKeySpec key;

    /**
     * mode and padding are the numbers the product passes (1, 2); there is one variant.
     */
    public void init(int mode, byte[] key, int padding, Object iv) {
        this.key = new SecretKeySpec(key, "AES");
    }

    public int encrypt(byte[] in, int len, byte[] out) {
        return run(Cipher.ENCRYPT_MODE, in, len, out);
    }

    /**
     * Returns the plain length, or -1 when the input is not a whole padded block sequence.
     */
    public int decryptPadded(byte[] in, int len, byte[] out) {
        return run(Cipher.DECRYPT_MODE, in, len, out);
    }

    private int run(int mode, byte[] in, int len, byte[] out) {
        if (key == null) {
            System.arraycopy(in, 0, out, 0, len);
            return len;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(in, 0, len, out, 0);
        } catch (Exception e) {
            return -1;
        }
    }
}
