/*
 * Encrypts and decrypts byte arrays with AES through one shared helper that builds a new Cipher on
 * every call.
 */
package com.galnovio.gfan.market.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) over the 16-byte keys of the market protocol and of the stored login.
 */
public class Crypter {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    /** Answers null when the data can't be decrypted with this key. */
    public byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private byte[] doFinal(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any failure yields null instead of an exception, for encrypt as well as decrypt.
            // Examples are a key that is not 16, 24 or 32 bytes, or bad padding when decrypting.
            return null;
        }
    }
}
