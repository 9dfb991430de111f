/*
 * One Comparator for many element types: kind selects the field and the direction, and cases that
 * compare right against left sort descending. Any kind outside 0 to 16 falls to ascending
 * TimeWindow start order. A cast or JSON lookup failure is rethrown unchanged, since compare
 * cannot declare checked exceptions.
 */
package app.lorrevel.ui2;

import java.io.File;

import org.json.JSONObject;

public final class SortComparator2 implements java.util.Comparator {
    public final int kind;
    public SortComparator2(int kind) { this.kind = kind; }
    @Override
    public final int compare(Object left, Object right) {
        try {
            switch (kind) {
                case 0:
                    return a.a_2.g(((ManagedApplication) left).label, ((ManagedApplication) right).label);
                case 1:
                    return a.a_2.g(((ChildApp) left).label, ((ChildApp) right).label);
                case 2:
                    // Boolean order puts false before true, so reversing the operands lists
                    // launchable apps first.
                    return Boolean.valueOf(((ChildApp) right).launchable).compareTo(((ChildApp) left).launchable);
                case 3:
                    // Negating isGranted puts granted rows before ungranted ones.
                    return Boolean.valueOf(!((AuthorizationRow) left).isGranted()).compareTo(!((AuthorizationRow) right).isGranted());
                case 4:
                    // Oldest file first; case 8 is the reverse, newest first, which CachedFetch
                    // uses when pruning its cache directory.
                    return Long.valueOf(((File) left).lastModified()).compareTo(((File) right).lastModified());
                case 5:
                    // Newest reply first by createdAt.
                    return Long.valueOf(((FeedbackReplySummary) right).createdAt).compareTo(((FeedbackReplySummary) left).createdAt);
                case 6:
                    // Most recent lastWrongAt first; getLong throws JSONException when the key is
                    // missing or not numeric.
                    return Long.valueOf(((JSONObject) right).getLong("lastWrongAt")).compareTo(((JSONObject) left).getLong("lastWrongAt"));
                case 7:
                    return Integer.valueOf(((TextRange) left).start).compareTo(((TextRange) right).start);
                case 8:
                    return Long.valueOf(((File) right).lastModified()).compareTo(((File) left).lastModified());
                case 9:
                    return a.a_2.g(((LearningDay) left).day, ((LearningDay) right).day);
                case 10:
                    return a.a_2.g(((JSONObject) left).getString("start"), ((JSONObject) right).getString("start"));
                case 11:
                    return a.a_2.g(((CategoryStatistics) left).categoryId, ((CategoryStatistics) right).categoryId);
                case 12:
                    // Case 12 lists the lowest accuracy first and case 13 the highest first.
                    return Double.valueOf(((CategoryStatistics) left).accuracy).compareTo(((CategoryStatistics) right).accuracy);
                case 13:
                    return Double.valueOf(((CategoryStatistics) right).accuracy).compareTo(((CategoryStatistics) left).accuracy);
                case 14:
                    return a.a_2.g((Double) ((kotlin.Pair) right).getSecond(), (Double) ((kotlin.Pair) left).getSecond());
                case 15:
                    // Most wrong answers first; case 16 likewise puts knowledge points with the
                    // most questions first.
                    return Integer.valueOf(((CategoryStatistics) right).wrong).compareTo(((CategoryStatistics) left).wrong);
                case 16:
                    return Integer.valueOf(((KnowledgePoint) right).questions.size()).compareTo(((KnowledgePoint) left).questions.size());
                default:
                    return Integer.valueOf(((TimeWindow) left).start).compareTo(((TimeWindow) right).start);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
