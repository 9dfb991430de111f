/*
 * Selection-list entry that holds only heading text and is compared and hashed by that text.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class HeadingItem implements common.AppSelectionItem {
    public final String text;

    public HeadingItem(String text) {
        this.text = text;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HeadingItem)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, ((HeadingItem) other).text)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Matches equals, so two headings with the same text are interchangeable in hashed
        // collections.
        return this.text.hashCode();
    }

    public final String toString() {
        return d1.c_2.e("Heading(text=", this.text, ")");
    }
}
