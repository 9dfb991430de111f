package app.valranix;

import androidx.emoji2.text.flatbuffer.MetadataItem;
import androidx.emoji2.text.flatbuffer.MetadataList;

/**
 * emoji2's metadata entry (EmojiMetadata) as the minified build names it: one entry
 * of the metadata list that a ValraNixManager built from a Typeface and MetadataList holds.
 */
public final class z_2 {
    public final ValraNixManager repo;
    public final int index;

    public z_2(ValraNixManager repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The flatbuffer item of this entry. */
    public MetadataItem b() {
        return ((MetadataList) repo.owner).list(index);
    }
}
