/*
 * Immutable result of grading an answer: an optional verdict, an explanation text and a local
 * flag, compared and hashed field by field. The constructor's last argument is a bit mask that
 * swaps left-out arguments for defaults.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;
import d1.HashUtils;

public final class AnswerGrade {
    public final Boolean correct;
    public final String explanation;
    public final boolean local;

    public AnswerGrade(Boolean bool, String str, int i) {
        // Bit 2 set discards the passed explanation and uses the empty string instead.
        str = (i & 2) != 0 ? "" : str;
        // local is true only when bit 4 is clear; for example, mask 6 gives explanation "" and
        // local false, while mask 0 keeps str and sets local true.
        boolean z = (i & 4) == 0;
        this.correct = bool;
        this.explanation = str;
        this.local = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AnswerGrade)) {
            return false;
        }
        AnswerGrade answerGrade = (AnswerGrade) obj;
        return Intrinsics.areEqual(this.correct, answerGrade.correct) && Intrinsics.areEqual(this.explanation, answerGrade.explanation) && this.local == answerGrade.local;
    }

    public final int hashCode() {
        Boolean bool = this.correct;
        // A null verdict hashes as 0 before the explanation is folded in through
        // HashUtils.combine, and the local flag's hash is added last.
        return Boolean.hashCode(this.local) + HashUtils.combine((bool == null ? 0 : bool.hashCode()) * 31, 31, this.explanation);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AnswerGrade(correct=");
        sb.append(this.correct);
        sb.append(", explanation=");
        sb.append(this.explanation);
        sb.append(", local=");
        sb.append(this.local);
        sb.append(")");
        return sb.toString();
    }
}
