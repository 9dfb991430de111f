/*
 * Holds a lock, a key-to-closeable map, an insertion-ordered closeable set and a volatile closed
 * flag; closeQuietly skips null and rethrows any checked Exception from c_2.h wrapped in a
 * RuntimeException.
 */
package app.lifecycle;

import d1.c_2;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class CloseableRegistry {
    public final Object lock = new Object();
    public final LinkedHashMap keyToCloseable = new LinkedHashMap();
    public final LinkedHashSet closeables = new LinkedHashSet();
    public volatile boolean closed;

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
