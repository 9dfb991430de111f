package app.io;

import java.io.ByteArrayOutputStream;

import q1.Intrinsics;

public final class ExposedByteBuffer extends ByteArrayOutputStream {
    public ExposedByteBuffer(int expectedSize) {
        super(expectedSize);
    }

    /**
     * Returns the internal array itself, not a copy. Only the first size() bytes are valid, and
     * later writes may replace the array.
     */
    public final byte[] getBuffer() {
        byte[] buffer = this.buf;
        Intrinsics.d(buffer, "buf");
        return buffer;
    }
}
