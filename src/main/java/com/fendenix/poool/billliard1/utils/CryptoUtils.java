/*
 * Decrypts a Base64 string with PBEWithMD5AndDES, using the class's fixed password and salt and 20
 * iterations, and returns the plaintext as UTF-8. Whenever decryption cannot run or fails, and on
 * API levels below FROYO, the input is returned unchanged.
 */
package com.fendenix.poool.billliard1.utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptoUtils {

    private static char[] PASSWORD= "PASSWORD_PLACEHOLDER".toCharArray();
    private static byte[] SALT= {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00 };

    @SuppressLint("NewApi")
    public static String decrypt(String input) {
        String text = input;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

                // A null input becomes an empty cipher text, so Base64 decoding never sees null.
                byte[] cipherText = input != null ? Base64.decode(input, Base64.DEFAULT)
                        : new byte[0];
                SecretKeyFactory keyFactory = SecretKeyFactory
                        .getInstance("PBEWithMD5AndDES");
                SecretKey key = keyFactory.generateSecret(new PBEKeySpec(
                        PASSWORD));
                Cipher cipher = Cipher
                        .getInstance("PBEWithMD5AndDES");
                cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(
                        SALT, 20));
                text = new String(cipher.doFinal(cipherText), "utf-8");

            }

        } catch (Throwable ignore) {}

        return text;

    }

}
