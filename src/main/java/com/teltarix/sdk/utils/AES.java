/*
 * Encrypts and decrypts short strings under one fixed key. decode only reverses encode's layout:
 * it takes the first 16 decoded bytes as the IV, so it accepts only text made by encode.
 */
package com.teltarix.sdk.utils;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encoding of the passwords saved on the device, as Base64 text: a random IV followed by the
 * AES/CBC cipher text, under the SDK's built-in key.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The key is 16 bytes, so SecretKeySpec gives AES-128.
     */
    private static final byte[] KEY = "tEltar1x$dk#K3y!".getBytes();
    private static final int IV_LENGTH = 16;

    public static String encode(String plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV each call makes two encodes of the same password differ.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // For example, a 5-byte password pads to one 16-byte block, so out is 32 bytes before
        // Base64.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decode(String cipherText) throws Exception {
        byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(data, 0, IV_LENGTH));
        // Input shorter than 16 bytes, or with a bad padding block, makes this throw to the
        // caller.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, "UTF-8");
    }
}
