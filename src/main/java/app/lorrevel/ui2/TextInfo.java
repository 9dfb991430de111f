/*
 * Selection item carrying one string, compared and hashed by that string. text must be non-null
 * for hashCode to work, since the constructor does not check it.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class TextInfo implements common.AppSelectionItem {
    public final String text;

    public TextInfo(String text) {
        this.text = text;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof TextInfo) && Intrinsics.areEqual(this.text, ((TextInfo) obj).text);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public final String toString() {
        return d1.c_2.e("Info(text=", this.text, ")");
    }
}
