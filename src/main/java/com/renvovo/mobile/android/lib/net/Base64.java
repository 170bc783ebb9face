package com.renvovo.mobile.android.lib.net;

import java.io.IOException;

/**
 * Standard Base64 with padding, on top of android.util.Base64.
 */
public class Base64 {

    /**
     * Encodes on a single line, with no line breaks, so the result can go into an HTTP header.
     */
    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * Decodes text that may contain whitespace or line breaks. Bad input comes back as an
     * IOException, never as null.
     */
    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
