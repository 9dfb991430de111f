/*
 * A Comparator whose kind selects one ordering. Every kind except 1 asks its delegate comparator
 * first and uses its own field only to break a 0 result, so instances nest into multi-key sorts
 * with kind 1 or a SortComparator2 at the base. Kind 1 moves the attempt whose id matches a pinned
 * id to the front.
 */
package app.lorrevel.ui2;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;

public final class SortComparator implements Comparator {
    public final int kind;
    /**
     * Holds a SortComparator2, a SortComparator or a kotlin.Pair depending on kind. A mismatch
     * throws ClassCastException in compare.
     */
    public final Object delegate;

    public SortComparator(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                {
                    int compare = ((SortComparator2) this.delegate).compare(left, right);
                    if (compare == 0) {
                        // Ties break on id with right compared against left, so larger ids come
                        // first.
                        return ((Comparable) ((FeedbackReplySummary) right).id).compareTo((Object) ((FeedbackReplySummary) left).id);
                    }
                    return compare;
                }
            case 1:
                {
                    String id = ((Attempt) left).id;
                    // Only the pair's first element, the pinned id, is read.
                    kotlin.Pair pair = (kotlin.Pair) this.delegate;
                    // Attempts whose id equals pair.getFirst() sort first, because false orders before
                    // true.
                    return Boolean.valueOf(!Intrinsics.areEqual(id, pair.getFirst())).compareTo(!Intrinsics.areEqual(((Attempt) right).id, pair.getFirst()));
                }
            case 2:
                {
                    // Only a 0 from the delegate falls through to the tie-break. Kinds 3, 4 and
                    // the default branch chain the same way.
                    int compare = ((SortComparator) this.delegate).compare(left, right);
                    if (compare == 0) {
                        // Ties are passed to a.a_2.g as left id, then right id.
                        return a.a_2.g(((Attempt) left).id, ((Attempt) right).id);
                    }
                    return compare;
                }
            case 3:
                {
                    int compare = ((SortComparator) this.delegate).compare(left, right);
                    if (compare == 0) {
                        return a.a_2.g(((KnowledgePoint) left).category, ((KnowledgePoint) right).category);
                    }
                    return compare;
                }
            case 4:
                {
                    int compare = ((SortComparator) this.delegate).compare(left, right);
                    if (compare == 0) {
                        return a.a_2.g(((KnowledgePoint) left).topic, ((KnowledgePoint) right).topic);
                    }
                    return compare;
                }
            case 5:
                {
                    int compare = ((SortComparator2) this.delegate).compare(left, right);
                    if (compare == 0) {
                        // The arguments here are in right, left order, the reverse of kinds 2 to
                        // 4, so latestDate ties resolve the other way round.
                        return a.a_2.g(((KnowledgePoint) right).latestDate, ((KnowledgePoint) left).latestDate);
                    }
                    return compare;
                }
            default:
                {
                    int compare = ((SortComparator) this.delegate).compare(left, right);
                    if (compare == 0) {
                        // Ties sort by latestAnsweredAt descending, so a value of 200 comes before
                        // 100.
                        return ((Comparable) Long.valueOf(((KnowledgePoint) right).latestAnsweredAt)).compareTo((Object) Long.valueOf(((KnowledgePoint) left).latestAnsweredAt));
                    }
                    return compare;
                }
        }
    }
}
