/*
 * RSA encryption and decryption with an X.509-encoded public key and PKCS#1 v1.5 padding, in
 * fixed-size chunks, plus URL-safe Base64 and hex helpers. rsaEncrypt and rsaDecrypt both go
 * through rsaCrypt, which builds the key and cipher and picks the chunk size for doBlockCipher.
 * The URL-safe helpers swap '+' and '/' for '-' and '_' and back, keeping '=' padding.
 */
package org.egret.android.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaBase64Codec {

    public static String encodeUrlSafe(byte[] bytes) {
        // NO_WRAP keeps the output on one line before the character swap.
        return bytes == null ? null : toUrlSafe(Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    /**
     * Two hex digits make one byte, so "1f" gives 0x1F. An odd-length string throws on the last
     * pair. A non-hex character yields -1 from Character.digit and corrupts that byte.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }

        int length = hex.length();
        byte[] byteArray = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            byteArray[i / 2] = (byte)((Character.digit(hex.charAt(i), 16) << 4) +
                    Character.digit(hex.charAt(i + 1), 16));
        }
        return byteArray;
    }

    /**
     * Encrypts or decrypts each blockSize slice with its own doFinal and joins the outputs. For
     * 250 bytes at 117, the slices are 117, 117 and 16, and each gives one RSA block. Empty input
     * returns an empty array.
     */
    public static byte[] doBlockCipher(byte[] input, Cipher cipher,int blockSize) throws IOException, BadPaddingException, IllegalBlockSizeException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();


        int offset = 0;
        while(offset < input.length)
        {
            int available = input.length - offset;
            int inputSize = available >= blockSize ? blockSize : available;
            byte[] buffer = cipher.doFinal(input, offset, inputSize);
            // Advancing by a full block can pass the end on the last slice, which ends the loop.
            offset += blockSize;
            os.write(buffer);
        }

        return os.toByteArray();
    }

    public static byte[] rsaEncrypt(byte[] data, byte[] key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return rsaCrypt(data, key, Cipher.ENCRYPT_MODE);
    }

    private static byte[] rsaCrypt(byte[] data, byte[] key, int opmode) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key must be DER-encoded SubjectPublicKeyInfo. Both modes use this public key, so
        // decryption works only on data made with the matching private key.
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(key);
        KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKey publicKey = (RSAPublicKey)publicKeyFactory.generatePublic(publicKeySpec);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
        rsa.init(opmode, publicKey);

        // 117 is 128 minus the 11 bytes of PKCS#1 v1.5 padding overhead. 128 is one ciphertext
        // block, which fits a 1024-bit key.
        int blockSize = Cipher.ENCRYPT_MODE == opmode ? 117 : 128;

        return doBlockCipher(data, rsa, blockSize);
    }

    public static String toUrlSafe(String url) {

        return url == null ? null :
               url.replace('+', '-').replace('/', '_');
    }

    public static byte[] rsaDecrypt(byte[] data, byte[] key) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return rsaCrypt(data, key, Cipher.DECRYPT_MODE);
    }

    public static String fromUrlSafe(String url_safe) {
        return url_safe == null ? null :
               url_safe.replace('-', '+').replace('_', '/');
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input.
     */
    public static byte[] decodeUrlSafe(String url_safe) {
        return url_safe == null ? null :
                Base64.decode(fromUrlSafe(url_safe), Base64.NO_WRAP);
    }

}
