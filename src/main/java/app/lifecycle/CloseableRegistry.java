package app.lifecycle;

import androidx.lifecycle.o0_2;

import d1.c_2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class CloseableRegistry {
    public final o0_2 lock = new o0_2(17);
    public final LinkedHashMap keyToCloseable = new LinkedHashMap();
    public final LinkedHashSet closeables = new LinkedHashSet();
    public volatile boolean closed;

    /**
     * Null is ignored. Any exception from closing is rethrown wrapped in a RuntimeException rather
     * than swallowed.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                c_2.h(closeable);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
