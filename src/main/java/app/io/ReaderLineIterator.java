/*
 * Iterates a BufferedReader line by line: hasNext reads one line ahead into nextLine, so repeated
 * calls read nothing more and next only consumes the cache. The eof flag stops reads after
 * readLine first returns null, and read errors, checked IOException included, escape hasNext
 * undeclared.
 */
package app.io;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

import kotlin.jvm.internal.Intrinsics;

public final class ReaderLineIterator implements Iterator, KMappedMarker {
    public boolean eof;
    public String nextLine;
    public final BufferedReader reader;

    public ReaderLineIterator(BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public final boolean hasNext() {
        try {
            if (this.nextLine == null && !this.eof) {
                this.nextLine = this.reader.readLine();
                if (this.nextLine == null) {
                    this.eof = true;
                }
            }
            return this.nextLine != null;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String string = this.nextLine;
        // Clearing the cache lets the next hasNext read a fresh line.
        this.nextLine = null;
        Intrinsics.checkNotNull(string);
        return string;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the caught exception is rethrown unchanged; the return type only
        // lets callers write throw.
        throw (T) thrown;
    }
}
