/*
 * Immutable key/value pair with mutable next and prev links, used as a node of a doubly linked
 * list of map entries. Equality needs another LinkedEntry with equal key and value, hashing
 * follows the Map.Entry formula, and setValue always throws.
 */
package app.collections;

import java.util.Map;

/**
 * The entry of androidx.arch.core's SafeIterableMap (package-private there); key and value are its
 * generic K and V.
 */
public final class LinkedEntry implements Map.Entry {
    public final Object key;
    public LinkedEntry next;
    public LinkedEntry prev;
    public final Object value;

    public LinkedEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof LinkedEntry) {
            LinkedEntry entry = (LinkedEntry) other;
            if (this.key.equals(entry.key) && this.value.equals(entry.value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Key hash XOR value hash, as Map.Entry specifies; key and value must both be non-null
        // here and in equals.
        return this.key.hashCode() ^ this.value.hashCode();
    }

    @Override
    public final Object setValue(Object v) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }
}
