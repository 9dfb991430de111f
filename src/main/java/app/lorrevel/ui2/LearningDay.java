/*
 * Pairs a calendar date with a list of levels, with value equality over both fields.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;

public final class LearningDay {
    public final LocalDate day;
    /**
     * The raw ArrayList fixes no element type; equals compares it element by element in order, so
     * the same levels in another order make an unequal day.
     */
    public final ArrayList levels;

    public LearningDay(LocalDate localDate, ArrayList arrayList) {
        this.day = localDate;
        this.levels = arrayList;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // There are no null checks, so a null day or levels throws NullPointerException in equals
        // and hashCode.
        return (other instanceof LearningDay) && this.day.equals(((LearningDay) other).day) && this.levels.equals(((LearningDay) other).levels);
    }

    @Override
    public final int hashCode() {
        return this.levels.hashCode() + (this.day.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "LearningDay(day=" + this.day + ", levels=" + this.levels + ")";
    }
}
