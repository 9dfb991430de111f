/*
 * Value describing how a written answer is scored: the accepted values, an unordered flag and a
 * percent flag, plus a static helper that normalises an answer under those settings.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;

public final class WrittenScoring {
    public final ArrayList values;
    public final boolean unordered;
    public final boolean percent;

    public WrittenScoring(ArrayList values, boolean unordered, boolean percent) {
        this.values = values;
        this.unordered = unordered;
        this.percent = percent;
    }

    // Normalizes an answer; for percent answers a trailing "%" is dropped.
    public static final String normalizeAnswer(WrittenScoring scoring, String value) {
        // GateHelpers.normalizeText always runs first, so the percent step only ever sees
        // normalised text.
        String normalized = GateHelpers.normalizeText(value);
        if (scoring.percent) {
            return y1.i_2.E0(y1.i_2.t0(normalized, "%")).toString();
        }
        return normalized;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // All three fields must match, with values compared by list equality.
        return o instanceof WrittenScoring other && this.values.equals(other.values) && this.unordered == other.unordered && this.percent == other.percent;
    }

    @Override
    public final int hashCode() {
        // Built from the same three fields as equals, so scorings that are equal hash alike.
        return Boolean.hashCode(this.percent) + d1.c_2.b(this.values.hashCode() * 31, 31, this.unordered);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WrittenScoring(values=");
        sb.append(this.values);
        sb.append(", unordered=");
        sb.append(this.unordered);
        sb.append(", percent=");
        sb.append(this.percent);
        sb.append(")");
        return sb.toString();
    }
}
