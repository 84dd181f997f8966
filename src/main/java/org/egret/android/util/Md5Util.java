/*
 * Computes a lowercase hex MD5 digest of a string, returning null if hashing fails. toHex writes
 * two characters per byte.
 */
package org.egret.android.util;

import java.security.MessageDigest;

public class Md5Util
{
    public static String md5(String message)
    {

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the default charset, so non-ASCII input hashes by that encoding.
            md.update(message.getBytes());
            byte[] bytes = md.digest();
            return toHex(bytes);

        }
        catch (Exception exception) {

            exception.printStackTrace();
        }
         return null;
    }

    public static String toHex(byte[] bytes) {

        char[] digits = new char[]{'0', '1', '2', '3', '4', '5','6','7','8','9',
                                   'a','b','c','d','e','f'};

        int len = bytes.length;
        byte b;
        char hex[] = new char[len * 2];

        for (int i=0; i<len; ++i) {

            b = bytes[i];
            int idx = i * 2;

            // The mask drops the sign bits that >>> leaves on a negative byte, so byte 0xAB (-85)
            // yields 'a' then 'b'.
            hex[idx] = digits[ (b >>> 4) & 0x0f ];
            hex[idx+1] = digits[ b & 0x0f ];

        }

        return new String(hex);

    }
}
