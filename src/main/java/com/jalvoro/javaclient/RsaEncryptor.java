package com.jalvoro.javaclient;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Encrypts with the server's RSA public key, sent as an X.509 (DER) encoded key.
 */
public class RsaEncryptor {
    public Cipher cipher;

    public RsaEncryptor(RSAPublicKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }

    public static RSAPublicKey parsePublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException ex) {
            throw new InvalidKeyException(ex);
        }
    }
}
