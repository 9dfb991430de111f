package app.valranix;

import android.util.SparseArray;

/**
 * emoji2's metadata trie node (MetadataRepo.Node) as the minified build names it; emoji2 keeps it private.
 * Each entry is put under the path of its code points.
 */
public final class v_2 {
    public final SparseArray<v_2> children;
    public z_2 data;

    public v_2(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /** Puts entry under its code points from start to end. */
    public void a(z_2 entry, int start, int end) {
        int codepoint = entry.b().codepoints(start);
        v_2 node = children.get(codepoint);
        if (node == null) {
            node = new v_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(entry, start + 1, end);
        } else {
            node.data = entry;
        }
    }
}
