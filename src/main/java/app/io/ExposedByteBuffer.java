/*
 * ByteArrayOutputStream that returns its internal buffer without copying; only the first size()
 * bytes hold written data.
 */
package app.io;

import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class ExposedByteBuffer extends ByteArrayOutputStream {
    public ExposedByteBuffer(int expectedSize) {
        super(expectedSize);
    }

    public final byte[] getBuffer() {
        byte[] buffer = this.buf;
        Intrinsics.checkNotNullExpressionValue(buffer, "buf");
        return buffer;
    }
}
