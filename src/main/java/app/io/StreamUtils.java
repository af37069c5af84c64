/*
 * Reads an input stream to its end into a byte array; the stream is left open for the caller to
 * close.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Reads the stream to its end. */
    public static byte[] readBytes(InputStream in) throws IOException {
        // available() is only a sizing hint; the buffer starts at whichever is larger, it or 8192
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 8192));
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream. A zero-length read writes nothing and the loop
        // continues.
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
