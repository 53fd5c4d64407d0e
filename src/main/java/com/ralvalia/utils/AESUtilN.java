/*
 * Encrypts and decrypts text with AES under one fixed key and carries the ciphertext as
 * single-line Base64; encrypt and decrypt both send their bytes through run.
 */
package com.ralvalia.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the app's built-in key, as Base64 text: how commands to the conversion server travel.
 */
public class AESUtilN {
    /**
     * The key is sixteen UTF-8 bytes, so the cipher runs as AES-128.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec("tts-command-key!".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String text) {
        return Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decrypt(String text) {
        return new String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] input) {
        try {
            // A new Cipher is made on each call, because a Cipher instance holds state between
            // init and doFinal.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
