/*
 * Wraps a byte array as an input stream, adding nothing beyond ByteArrayInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;

public final class ByteArrayStream extends ByteArrayInputStream {

    public ByteArrayStream(byte[] data) {
        super(data);
    }
}
