/*
 * Records one day's answer tallies, correct, wrong and added to review, as a value object; the
 * count accessors return the stored fields, and equality covers the day and all three counts.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import java.time.LocalDate;

public final class DailyAnswers {
    public final LocalDate day;
    public final int correct;
    public final int wrong;
    public final int reviewAdded;

    public DailyAnswers(final LocalDate day, final int correct, final int wrong, final int reviewAdded) {
        // day is taken without a null check; equals compares it with null-aware areEqual, but
        // hashCode calls day.hashCode() directly.
        this.day = day;
        this.correct = correct;
        this.wrong = wrong;
        this.reviewAdded = reviewAdded;
    }

    public final int correctCount() {
        return this.correct;
    }

    public final int reviewAddedCount() {
        return this.reviewAdded;
    }

    public final int wrongCount() {
        return this.wrong;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof DailyAnswers)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.day, ((DailyAnswers)other).day)) {
            return false;
        }
        if(this.correct != ((DailyAnswers)other).correct) {
            return false;
        }
        if(this.wrong != ((DailyAnswers)other).wrong) {
            return false;
        }
        return this.reviewAdded == ((DailyAnswers)other).reviewAdded;
    }

    @Override
    public int hashCode() {
        // Folds day, correct, wrong and reviewAdded with the 31 multiplier, in the order equals
        // checks them.
        return Integer.hashCode(this.reviewAdded) + (Integer.hashCode(this.wrong) + (Integer.hashCode(this.correct) + this.day.hashCode() * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        return "DailyAnswers(day=" + this.day + ", correct=" + this.correct + ", wrong=" + this.wrong + ", reviewAdded=" + this.reviewAdded + ")";
    }
}
