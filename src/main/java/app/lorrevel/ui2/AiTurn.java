/*
 * Pairs one question with its answer as an immutable value, with equality, hashing and printing
 * over both fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AiTurn {
    public final String question;
    public final String answer;

    public AiTurn(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiTurn)) {
            return false;
        }
        AiTurn aiTurn = (AiTurn) obj;
        if (Intrinsics.areEqual(this.question, aiTurn.question)) {
            return Intrinsics.areEqual(this.answer, aiTurn.answer);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null for hashing. The result is answer's hash plus 31 times
        // question's hash, so swapping the two strings usually changes it.
        return this.answer.hashCode() + (this.question.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "AiTurn(question=" + this.question + ", answer=" + this.answer + ")";
    }
}
