/*
 * Value type pairing a quiz question with its index, whose display text is built lazily and can be
 * turned into a BankMark summary. Equality, hashing and toString use only question and index,
 * never the cached text.
 */
package app.lorrevel.ui2;

import d1.ActionCallable;
import kotlin.jvm.internal.Intrinsics;

public final class PrivateBankRow {
    public final QuizQuestion question;
    public final int index;
    public final kotlin.Lazy textLazy;

    public PrivateBankRow(QuizQuestion question, int index) {
        this.question = question;
        this.index = index;
        final PrivateBankRow self = this;
        // Row text is computed lazily on first access.
        this.textLazy = kotlin.LazyKt.lazy(new ActionCallable(13, self));
    }

    /**
     * Copy with a default mask: bit 1 keeps the row's question and bit 2 keeps its index; mask 1
     * keeps the question and takes the new index, and mask 3 copies both.
     */
    public static PrivateBankRow copy$default(PrivateBankRow row, QuizQuestion question, int index, int mask) {
        QuizQuestion newQuestion = (mask & 1) != 0 ? row.question : question;
        int newIndex = (mask & 2) != 0 ? row.index : index;
        return new PrivateBankRow(newQuestion, newIndex);
    }

    public final String getText() {
        return (String) textLazy.getValue();
    }

    /**
     * Calling this computes the lazy text on first use.
     */
    public final BankMark toSummary() {
        String text = getText();
        int index = this.index;
        return new BankMark(index, text);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrivateBankRow)) {
            return false;
        }
        PrivateBankRow row = (PrivateBankRow) other;
        if (!Intrinsics.areEqual(question, row.question)) {
            return false;
        }
        return index == row.index;
    }

    @Override
    public final int hashCode() {
        // Question hash times 31 plus the index hash, so rows that are equal hash alike.
        int result = question.hashCode() * 31;
        return Integer.hashCode(index) + result;
    }

    @Override
    public final String toString() {
        return "PrivateBankRow(question=" + question + ", index=" + index + ")";
    }
}
