/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex characters, so equal texts
 * always map to the same key.
 */
package com.android.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stable, file-name-safe key for a text: the lower-case hex MD5 of its UTF-8 bytes.
 */
public class FileNameUtil {

    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must provide MD5 and UTF-8, so this point is reached only on a
            // broken runtime; the error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
