/*
 * Encrypts and decrypts with AES in ECB mode with PKCS5 padding, using a key made from the UTF-8
 * bytes of the constructor's secret. encryptToBase64 turns a string into UTF-8 bytes, then
 * ciphertext, then Base64 without line breaks, and decryptFromBase64 reverses the chain. Each
 * layer returns null when a lower layer fails. The one exception is decryptFromBase64, which
 * returns its input unchanged when the input is null or empty or when Base64 decoding throws.
 */
package com.lorranix.android.crypto;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil {
    private SecretKeySpec key;

    /**
     * The secret's UTF-8 byte length becomes the AES key size, so it must be 16, 24 or 32 bytes.
     * Any other length fails in Cipher.init, and every encrypt or decrypt call then returns null.
     */
    public CryptUtil(String secret) throws UnsupportedEncodingException {
        byte[] key = secret.getBytes("UTF-8");
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encryptBytes(byte[] data) {
        try {
            // A new Cipher is built on each call, so calls share no cipher state.
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are only printed to the stack trace, so callers must treat null as failure.
            return null;
        }
    }

    public byte[] encryptUtf8(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            return encryptBytes(data);
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null; // Java always has UTF8, this will never happen
		}
    }

    public String encryptToBase64(String text) {
        byte[] data = encryptUtf8(text);
        if (data == null) {
            return null;
        }
        String base64encoded = android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
        return base64encoded;
    }

    public String decryptToString(byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5PADDING");
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = c.doFinal(data);
            // The String constructor uses the platform default charset, which is UTF-8 on Android
            // and matches encryptUtf8.
            String originalText = new String(decrypted);
            return originalText;
        } catch (Exception e) {
            Log.e("CryptUtil", "Decrypting Failed", e);
            return null;
        }
    }

    public String decryptFromBase64(String base64text) {
        if (base64text != null && base64text.length() > 0) {
            try {
                byte[] data = android.util.Base64.decode(base64text, android.util.Base64.NO_WRAP);
                return decryptToString(data);
            } catch (Exception e) {
                Log.e("CryptUtil", "Exception in Decrypting", e);
                // Text that is not valid Base64 is passed through as it is, while a decryption
                // failure inside decryptToString still yields null.
                return base64text;
            }
        } else {
            return base64text;
        }
    }
}
