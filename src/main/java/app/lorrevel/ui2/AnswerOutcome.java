/*
 * Immutable result of one answer: the constructor stores six values, forcing some of them to
 * defaults by bits of defaultsMask, and equals, hashCode and toString all use the same six fields.
 */
package app.lorrevel.ui2;

public final class AnswerOutcome {
    public final boolean correct;
    public final long quotaChange;
    public final long pauseDuration;
    public final boolean reviewAdded;
    public final boolean questionFinished;
    public final long delayChange;

    /**
     * defaultsMask is read only here and is not stored. Bits 4, 8, 16 and 32 override
     * pauseDuration, reviewAdded, questionFinished and delayChange, while correct and quotaChange
     * are always kept as passed. For mask 36 (32 + 4), pauseDuration and delayChange become 0 and
     * the rest keep their arguments.
     */
    public AnswerOutcome(boolean correct, long quotaChange, long pauseDuration, boolean reviewAdded, boolean questionFinished, long delayChange, int defaultsMask) {
        this.correct = correct;
        this.quotaChange = quotaChange;
        this.pauseDuration = (defaultsMask & 4) != 0 ? 0L : pauseDuration;
        this.reviewAdded = (defaultsMask & 8) != 0 ? false : reviewAdded;
        this.questionFinished = (defaultsMask & 16) != 0 ? false : questionFinished;
        this.delayChange = (defaultsMask & 32) != 0 ? 0L : delayChange;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        return (obj instanceof AnswerOutcome) && this.correct == ((AnswerOutcome) obj).correct && this.quotaChange == ((AnswerOutcome) obj).quotaChange && this.pauseDuration == ((AnswerOutcome) obj).pauseDuration && this.reviewAdded == ((AnswerOutcome) obj).reviewAdded && this.questionFinished == ((AnswerOutcome) obj).questionFinished && this.delayChange == ((AnswerOutcome) obj).delayChange;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in declaration order with a multiplier of 31, so outcomes that are
        // equal under equals get the same hash.
        return Long.hashCode(this.delayChange) + d1.c_2.b(d1.c_2.b((Long.hashCode(this.pauseDuration) + (Long.hashCode(this.quotaChange) + (Boolean.hashCode(this.correct) * 31)) * 31) * 31, 31, this.reviewAdded), 31, this.questionFinished);
    }

    @Override
    public String toString() {
        return "AnswerOutcome(correct=" + this.correct + ", quotaChange=" + this.quotaChange + ", pauseDuration=" + this.pauseDuration + ", reviewAdded=" + this.reviewAdded + ", questionFinished=" + this.questionFinished + ", delayChange=" + this.delayChange + ")";
    }
}
