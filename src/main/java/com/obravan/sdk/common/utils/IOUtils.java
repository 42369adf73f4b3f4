/*
 * Closes any Closeable without failing: a null is skipped and an exception thrown by close is
 * swallowed.
 */
package com.obravan.sdk.common.utils;

import java.io.Closeable;

public class IOUtils {

    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
