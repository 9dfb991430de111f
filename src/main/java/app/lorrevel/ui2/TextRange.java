/*
 * Immutable pair of int offsets, start and end, compared and hashed by value.
 */
package app.lorrevel.ui2;

public final class TextRange {
    public final int start;
    public final int end;

    public TextRange(int i, int i2) {
        this.start = i;
        this.end = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextRange)) {
            return false;
        }
        TextRange textRange = (TextRange) obj;
        return this.start == textRange.start && this.end == textRange.end;
    }

    @Override
    public final int hashCode() {
        // This equals 31 × start + end; for example (2, 5) hashes to 67.
        return Integer.hashCode(this.end) + (Integer.hashCode(this.start) * 31);
    }

    @Override
    public final String toString() {
        // The printed label is "WindowDraft" rather than the class name, so look for that text in
        // logs.
        return "WindowDraft(start=" + this.start + ", end=" + this.end + ")";
    }
}
