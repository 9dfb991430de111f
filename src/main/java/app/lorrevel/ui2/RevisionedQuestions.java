package app.lorrevel.ui2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * One day of the private bank at a revision: its rows in order.
 */
public final class RevisionedQuestions {
    public final long revision;
    public final List questions;

    public RevisionedQuestions(long revision, List questions) {
        this.revision = revision;
        this.questions = questions;
    }

    /**
     * The summary (text hash and index) of every row, by question id; a later row with the same id
     * replaces an earlier one.
     */
    public final LinkedHashMap toMap() {
        LinkedHashMap summaries = new LinkedHashMap();
        for (Object row : questions) {
            summaries.put(((PrivateBankRow) row).question.id, ((PrivateBankRow) row).toSummary());
        }
        return summaries;
    }

    public final LinkedHashMap questionSummaries() {
        return toMap();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof RevisionedQuestions && ((RevisionedQuestions) other).revision == revision
                && Objects.equals(((RevisionedQuestions) other).questions, questions);
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(revision) * 31 + questions.hashCode();
    }
}
