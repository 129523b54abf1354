/*
 * Computes the MD5 of a file by streaming its bytes through one MessageDigest in 8 KB chunks, then
 * writes the 16 digest bytes as 32 lowercase hex characters. A missing MD5 provider is rethrown as
 * an IOException, so callers handle only one checked exception type.
 */
package com.android.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigest {

    /**
     * The MD5 of the file's bytes as lowercase hex.
     */
    public static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at end of stream, and only the n bytes actually read are
                // hashed, because a short final read leaves bytes from the previous chunk in the
                // buffer.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, n);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff
                // and not as a sign-extended value; %02x keeps the leading zero, so 10 becomes 0a.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
