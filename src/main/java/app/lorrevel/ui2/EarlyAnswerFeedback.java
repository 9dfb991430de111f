/*
 * Value record of feedback on one answer: the day, the question id, a number, whether it was
 * correct and whether it was queued for review. equals compares all five fields, hashCode mixes
 * them, and toString lists them by name.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

import kotlin.jvm.internal.Intrinsics;

public final class EarlyAnswerFeedback {

    public final LocalDate day;
    public final String questionId;
    public final int number;
    public final boolean correct;
    public final boolean queuedForReview;

    /**
     * A null questionId is rejected by Intrinsics. The other values are stored as given.
     */
    public EarlyAnswerFeedback(LocalDate localDate, String str, int i, boolean z3, boolean z4) {
        Intrinsics.checkNotNullParameter(str, "questionId");
        this.day = localDate;
        this.questionId = str;
        this.number = i;
        this.correct = z3;
        this.queuedForReview = z4;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof EarlyAnswerFeedback) {
                EarlyAnswerFeedback earlyAnswerFeedback = (EarlyAnswerFeedback) obj;
                // One differing field is enough to make records unequal, for example the same
                // question on another day.
                if (!Intrinsics.areEqual(this.day, earlyAnswerFeedback.day) || !Intrinsics.areEqual(this.questionId, earlyAnswerFeedback.questionId) || this.number != earlyAnswerFeedback.number || this.correct != earlyAnswerFeedback.correct || this.queuedForReview != earlyAnswerFeedback.queuedForReview) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Uses all five fields, so records that are equal under equals share a hash.
        return Boolean.hashCode(this.queuedForReview) + d1.c_2.b((Integer.hashCode(this.number) + d1.c_2.a(this.day.hashCode() * 31, 31, this.questionId)) * 31, 31, this.correct);
    }

    @Override
    public final String toString() {
        LocalDate localDate = this.day;
        String str = this.questionId;
        int i = this.number;
        boolean z3 = this.correct;
        boolean z4 = this.queuedForReview;
        StringBuilder sb = new StringBuilder("EarlyAnswerFeedback(day=");
        sb.append(localDate);
        sb.append(", questionId=");
        sb.append(str);
        sb.append(", number=");
        sb.append(i);
        sb.append(", correct=");
        sb.append(z3);
        sb.append(", queuedForReview=");
        sb.append(z4);
        sb.append(")");
        return sb.toString();
    }
}
