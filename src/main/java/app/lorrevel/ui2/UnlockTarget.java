/*
 * Immutable record tying an optional Intent to a required question id, a revision number and an
 * optional validity limit, with field-by-field equality and hashing.
 */
package app.lorrevel.ui2;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class UnlockTarget {
    public final Intent intent;
    public final String questionId;
    public final long revision;
    public final Long validUntil;

    public UnlockTarget(Intent intent, String questionId, long revision, Long validUntil) {
        Intrinsics.checkNotNullParameter(questionId, "questionId");
        this.intent = intent;
        this.questionId = questionId;
        this.revision = revision;
        this.validUntil = validUntil;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnlockTarget)) {
            return false;
        }
        UnlockTarget unlockTarget = (UnlockTarget) other;
        // Intent does not override equals, so two targets are equal only when they hold the same
        // Intent object or both hold null.
        if (!Intrinsics.areEqual(this.intent, unlockTarget.intent)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.questionId, unlockTarget.questionId)) {
            return false;
        }
        if (this.revision != unlockTarget.revision) {
            return false;
        }
        return Intrinsics.areEqual(this.validUntil, unlockTarget.validUntil);
    }

    /**
     * Null intent and validUntil hash as 0. revision is folded by XOR of its 32-bit halves before
     * the last multiply by 31.
     */
    public final int hashCode() {
        Intent intent = this.intent;
        int combined = d1.c_2.a((intent == null ? 0 : intent.hashCode()) * 31, 31, this.questionId);
        long revision = this.revision;
        int result = (((int) (revision ^ (revision >>> 32))) + combined) * 31;
        Long validUntil = this.validUntil;
        return result + (validUntil == null ? 0 : validUntil.hashCode());
    }

    public final String toString() {
        // The intent is printed under the label source.
        return "UnlockTarget(source=" + this.intent + ", questionId=" + this.questionId + ", revision=" + this.revision + ", validUntil=" + this.validUntil + ")";
    }
}
