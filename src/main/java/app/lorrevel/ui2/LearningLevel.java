/*
 * Immutable value object for one item's answer outcome, with equals, hashCode and toString
 * covering all six fields in declaration order.
 */
package app.lorrevel.ui2;

public final class LearningLevel {

    public final String id;
    public final boolean correct;
    public final boolean fromMistakes;
    public final app.lorrevel.ui2.RequestState correction;
    public final app.lorrevel.ui2.QuestionStatus reanswer;
    public final boolean retriesExhausted;

    public LearningLevel(String id, boolean correct, boolean fromMistakes, app.lorrevel.ui2.RequestState correction, app.lorrevel.ui2.QuestionStatus reanswer, boolean retriesExhausted) {
        this.id = id;
        this.correct = correct;
        this.fromMistakes = fromMistakes;
        this.correction = correction;
        this.reanswer = reanswer;
        this.retriesExhausted = retriesExhausted;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof LearningLevel)) return false;
        LearningLevel that = (LearningLevel) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(id, that.id)) return false;
        if (correct != that.correct) return false;
        if (fromMistakes != that.fromMistakes) return false;
        // correction and reanswer are compared by reference with !=, not with equals(); hashCode
        // uses their own hashCode, with null mapped to 0.
        if (correction != that.correction) return false;
        if (reanswer != that.reanswer) return false;
        return retriesExhausted == that.retriesExhausted;
    }

    @Override
    public final int hashCode() {
        // id must be non-null here, even though equals accepts a null id through areEqual, since
        // id.hashCode() would throw.
        int result = id.hashCode();
        // Each field is folded in as result*31 + hash, so the same six values always give the same
        // hash, and swapping the values of two booleans changes it.
        result = result * 31 + Boolean.hashCode(correct);
        result = result * 31 + Boolean.hashCode(fromMistakes);
        result = result * 31 + (correction == null ? 0 : correction.hashCode());
        result = result * 31 + (reanswer == null ? 0 : reanswer.hashCode());
        result = result * 31 + Boolean.hashCode(retriesExhausted);
        return result;
    }

    @Override
    public final String toString() {
        return "LearningLevel(id=" + id + ", correct=" + correct + ", fromMistakes=" + fromMistakes + ", correction=" + correction + ", reanswer=" + reanswer + ", retriesExhausted=" + retriesExhausted + ")";
    }
}
