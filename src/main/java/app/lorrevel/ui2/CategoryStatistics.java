/*
 * Summarizes one category's answer rows. The constructor looks up a display name, takes correct,
 * wrong and accuracy from QuizStatsBuilder.summarizeAnswers and decides eligibility.
 * toJsonWithTopics then turns the result into JSON with a capped list of topics taken from the
 * rows.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class CategoryStatistics {
    public final String categoryId;
    public final List rows;
    public final String name;
    public final JSONObject statistics;
    public final int correct;
    public final int wrong;
    public final double accuracy;
    public final boolean eligible;

    public CategoryStatistics(String id, List rows) throws JSONException {
        categoryId = id;
        this.rows = rows;
        Map categoryLabels = (Map) QuizStatsBuilder.categoryLabels.getValue();
        // The name comes from d1.y.Z, given the id and the lazily loaded categoryLabels map.
        String label = (String) d1.y.Z(id, categoryLabels);
        name = label;
        statistics = QuizStatsBuilder.summarizeAnswers(rows);
        // getInt throws JSONException when summarizeAnswers omits "correct" or "wrong", while
        // optDouble yields NaN when "accuracy" is missing.
        correct = statistics.getInt("correct");
        wrong = statistics.getInt("wrong");
        accuracy = statistics.optDouble("accuracy");
        boolean fallback = id.equals(QuizStatsBuilder.fallbackSubject());
        // Eligibility needs at least three graded answers and an id other than the fallback
        // subject: 2 correct and 1 wrong gives 3 and qualifies, while 2 and 0 does not.
        eligible = !fallback && (correct + wrong) >= 3;
    }

    /**
     * Only categoryId and rows take part; the other fields are computed from them in the
     * constructor.
     */
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CategoryStatistics)) return false;
        CategoryStatistics that = (CategoryStatistics) other;
        if (!Intrinsics.areEqual(categoryId, that.categoryId)) return false;
        if (!Intrinsics.areEqual(rows, that.rows)) return false;
        return true;
    }

    public final int hashCode() {
        return rows.hashCode() + (categoryId.hashCode() * 31);
    }

    public final String toString() {
        String sb = "Domain(id=" + categoryId + ", rows=" + rows + ")";
        return sb;
    }

    public static JSONObject toJsonWithTopics(CategoryStatistics stats, String result, int defaults) throws JSONException {
        // Bit 1 drops the result filter, bit 2 raises the topic limit.
        if ((defaults & 1) != 0) result = null;
        // For example, defaults 3 clears result and allows 8 topics, while defaults 0 keeps the
        // filter and allows 3.
        int limit = ((defaults & 2) != 0) ? 8 : 3;
        JSONObject statisticsJson = new JSONObject()
                .put("category_id", stats.categoryId)
                .put("name", stats.name)
                .put("statistics", stats.statistics);
        Iterable rows = stats.rows;
        ArrayList filtered = new ArrayList();
        for (Object element : rows) {
            JSONObject row = (JSONObject) element;
            String resultValue = row.optString("result");
            boolean include;
            // With a filter, only rows whose "result" equals it pass; without one, a row passes
            // only when its result is "correct" or "wrong".
            if (result != null) {
                include = Intrinsics.areEqual(resultValue, result);
            } else {
                include = d1.j_2.j0(new String[]{"correct", "wrong"}).contains(resultValue);
            }
            if (include) filtered.add(element);
        }
        ArrayList topics = new ArrayList(d1.l_2.Z(filtered));
        for (Object element : filtered) {
            JSONObject row = (JSONObject) element;
            // getString throws JSONException if a kept row lacks "topic".
            topics.add(row.getString("topic"));
        }
        List uniqueTopics = d1.k_2.f0(topics);
        // The topics from d1.k_2.f0 go to d1.k_2.x0 together with the limit, and that result
        // becomes the "topics" array.
        return statisticsJson.put("topics", new JSONArray(d1.k_2.x0(uniqueTopics, limit)));
    }
}
