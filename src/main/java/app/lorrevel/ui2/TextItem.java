/*
 * MarkerState holding one text, compared, hashed and printed by that text alone.
 */
package app.lorrevel.ui2;

import d1.HashUtils;
import kotlin.jvm.internal.Intrinsics;

public final class TextItem implements MarkerState {
    public final String text;

    public TextItem(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof TextItem) && Intrinsics.areEqual(this.text, ((TextItem) obj).text);
    }

    @Override
    public int hashCode() {
        // text must be non-null here, although equals tolerates a null text.
        return this.text.hashCode();
    }

    @Override
    public String toString() {
        return HashUtils.concat("Text(text=", this.text, ")");
    }
}
