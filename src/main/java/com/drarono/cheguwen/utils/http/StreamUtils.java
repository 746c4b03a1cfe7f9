/*
 * Closes a stream, skipping null and swallowing any IOException the close throws.
 */
package com.drarono.cheguwen.utils.http;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
