/*
 * Static string helpers; the private constructor stops instantiation. convertStreamToString copies
 * the stream into memory in 4096-byte chunks and decodes only once at the end. A multi-byte UTF-8
 * character split across two reads therefore still decodes correctly. The finally block closes the
 * stream even when a read throws.
 */
package com.landarix.java.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String value) {
        // Returns true for both null and the empty string; a string of spaces returns false.
        return value == null || value.length() == 0;
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8 and closes it.
     */
    public static String convertStreamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
