/*
 * Encrypts and decrypts strings with DES in CBC mode under a fixed key and IV, wrapping the
 * ciphertext in Base64 text. decrypt reverses encrypt because both build the same key, IV and
 * transformation and both use the platform default charset.
 */
package com.eltario.android.utils;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesUtils {
    /**
     * The static block below fills both 8-byte arrays once, one byte per char. DES needs an 8-byte
     * key and an 8-byte IV.
     */
    private final static byte[] IV = new byte[8];
    private final static byte[] KEY=new byte[8];
    static {
        final char[] iv = {'I', 'V', '_', 'P', 'L', 'A', 'C', 'E'};
        final char[] key = {'K', 'E', 'Y', '_', 'P', 'L', 'A','C'};
        int i = 0;
        for (char c : iv) {
            IV[i]=(byte) c;
            ++i;
        }
        i=0;
        for (char c : key) {
            KEY[i]=(byte)c;
            ++i;
        }
    }

    public static String encrypt(String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        SecretKeySpec key = new SecretKeySpec(KEY, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        // PKCS5 padding rounds the output up to the next multiple of 8 bytes and always adds at
        // least one byte, so 5 bytes of text give 8 and 8 bytes give 16.
        byte[] encrypted = cipher.doFinal(plaintext.getBytes());
        return  Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    public static String decrypt(String code) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] encrypted;
        encrypted =Base64.decode(code, Base64.DEFAULT);
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        SecretKeySpec key = new SecretKeySpec(KEY, "DES");
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        // Ciphertext whose length is not a multiple of 8 throws IllegalBlockSizeException, and bad
        // padding throws BadPaddingException.
        byte[] decrypted = cipher.doFinal(encrypted);
        return  new String(decrypted);
    }
}
