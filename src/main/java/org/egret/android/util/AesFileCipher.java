/*
 * Decrypts a file with AES, using a key made by hashing a passphrase with MD5. The constructor
 * derives the key and obtains the cipher once. decryptFile passes a mode to processFile, which
 * initializes that shared cipher again on every call, streams the source through a
 * CipherInputStream into the destination in 1024-byte chunks, and returns true on success or false
 * after any exception.
 */
package org.egret.android.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCipher {
    /**
     * Built from the bare "AES" transformation, so the provider's default mode and padding apply.
     */
    private Cipher cipher;
    /**
     * Wraps the 16-byte MD5 digest, which gives an AES-128 key.
     */
    private SecretKeySpec keySpec;


    public AesFileCipher(String key) throws NoSuchAlgorithmException, NoSuchPaddingException {

        // The key must exist before any call to initCipher, so it is derived before the cipher is
        // obtained.
        deriveKey(key);
        cipher = Cipher.getInstance("AES");
    }

    private void initCipher(int mode) throws InvalidKeyException
    {
        cipher.init(mode, keySpec);
    }

    private void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException exception) {
                exception.printStackTrace();
            }

        }
    }

    private void deriveKey(String key) throws NoSuchAlgorithmException {
        // getBytes uses the default charset, so the key bytes for non-ASCII passphrases depend on
        // it.
        byte[] keyChars = key.getBytes();

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(keyChars,0, keyChars.length);
        byte[] digest = md5.digest();
        keySpec = new SecretKeySpec(digest, "AES");
    }

    private boolean processFile(File dest, File src, int cipherMode) {

        InputStream input = null;
        OutputStream output = null;
        CipherInputStream cipherInput = null;

        try {
           // Initializing on each call resets the cipher, so no state from an earlier file carries
           // over.
           initCipher(cipherMode);
            if (cipher != null) {
               input = new FileInputStream(src);
               output = new FileOutputStream(dest);
               cipherInput = new CipherInputStream(input, cipher);

               byte[] buffer = new byte[1024];
               int numBytes = 0;

               while((numBytes = cipherInput.read(buffer)) != -1) {

                   output.write(buffer, 0, numBytes);
               }
               return true;

           }

        } catch (Exception exception) {
            // Any failure, including a missing source, ends here and returns false. The
            // destination may already have been created or truncated by then.
            exception.printStackTrace();

        } finally {
            closeQuietly(input);
            closeQuietly(output);
            closeQuietly(cipherInput);

        }

        return false;
    }

    public boolean decryptFile(File dest, File src) {
        return processFile(dest, src, Cipher.DECRYPT_MODE);
    }

}
