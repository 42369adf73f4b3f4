/*
 * Null-tolerant string helpers: emptiness and blankness tests, number parsing that returns a
 * fallback instead of throwing, and reading a whole stream as UTF-8 text.
 */
package com.obravan.sdk.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StrUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True only when every string given is non-empty.
     */
    public static boolean isNotEmpty(String... values) {
        // With no arguments the loop never runs and the result is true; a single null or empty
        // element makes it false.
        for (String s : values) {
            if (isEmpty(s)) return false;
        }
        return true;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /**
     * 0 for text that is not an integer.
     */
    public static int getInt(String s) {
        try {
            // Trimming lets " 42 " parse as 42; a null string makes trim throw, and the catch
            // turns that into 0, as it does any non-integer or out-of-range text.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(String s, long def) {
        try {
            // Parses like getInt, but failure returns the caller's def, so a missing value can be
            // told apart from a real 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static String readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The loop ends when read returns -1 at end of stream; the stream is not closed here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        // Decoding once after all reads keeps a multi-byte UTF-8 character whole even when it was
        // split across two reads.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
