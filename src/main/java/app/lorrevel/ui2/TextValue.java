/*
 * Question part carrying one non-null text string, with equality and hash taken from that string
 * alone.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class TextValue implements QuestionPart {
    public final String value;

    public TextValue(String str) {
        // A null value throws here, so equals and hashCode never meet a null value.
        Intrinsics.checkNotNullParameter(str, "value");
        this.value = str;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof TextValue) && Intrinsics.areEqual(this.value, ((TextValue) other).value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "Text(value=" + this.value + ")";
    }
}
