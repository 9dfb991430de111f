/*
 * Question part that refers to an image by id with alternative text, compared, hashed and printed
 * by both fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class ImageItem implements QuestionPart {
    public final String id;
    public final String alt;

    public ImageItem(String id, String alt) {
        this.id = id;
        this.alt = alt;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageItem)) {
            return false;
        }
        ImageItem imageItem = (ImageItem) obj;
        if (Intrinsics.areEqual(this.id, imageItem.id)) {
            return Intrinsics.areEqual(this.alt, imageItem.alt);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // equals accepts nulls through Intrinsics.areEqual, but this hash needs both fields
        // non-null; it is alt's hash plus 31 times id's hash.
        return this.alt.hashCode() + (this.id.hashCode() * 31);
    }

    @Override
    public String toString() {
        String s = this.id;
        return "Image(id=" + s + ", alt=" + this.alt + ")";
    }
}
