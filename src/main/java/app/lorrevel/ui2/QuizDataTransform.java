/*
 * Function object with two modes chosen by kind, each reading the shared list differently. Kind 0
 * takes a reply string, checks that it analyses exactly the given question objects, and returns
 * copies of those questions with category and topic added; any mismatch throws
 * IllegalArgumentException. Any other kind treats the list as job ids and resets each listed job
 * that has failed inside the given object's jobs map, then returns Unit. A JSONException on either
 * path is rethrown unchecked.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class QuizDataTransform implements Function1 {
    public final int kind;
    /**
     * Holds JSONObject questions for kind 0 and job id strings for other kinds.
     */
    public final List questions;

    public QuizDataTransform(List questions, int kind) {
        super();
        this.kind = kind;
        this.questions = questions;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            switch(this.kind) {
                case 0: {
                    String reply = (String) input;
                    Intrinsics.checkNotNullParameter(reply, "it");
                    kotlin.Lazy fallbackConfig = QuizStatsBuilder.reportConfig;
                    List questions = this.questions;
                    Intrinsics.checkNotNullParameter(questions, "questions");
                    ArrayList ids = new ArrayList(d1.l_2.Z(questions));
                    Iterator iterator = questions.iterator();
                    while(iterator.hasNext()) {
                        ids.add(((JSONObject)iterator.next()).getString("id"));
                    }

                    // Ids go into a set, so duplicate question ids count once.
                    Set idSet = d1.k_2.E0(ids);
                    JSONObject parsed = QuizStatsBuilder.parseJsonFromReply(reply);
                    // The parsed reply must have exactly one top-level key, and it must be
                    // question_analysis, or getJSONArray throws.
                    if(parsed.length() != 1) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }

                    JSONArray analysisArray = parsed.getJSONArray("question_analysis");
                    Intrinsics.checkNotNullExpressionValue(analysisArray, "getJSONArray(...)");
                    ArrayList analyses = Dialogs.toJsonObjectList(analysisArray);
                    // Every question must be analysed exactly once.
                    if(analyses.size() == idSet.size()) {
                        ArrayList analysisIds = new ArrayList(d1.l_2.Z(analyses));
                        int size = analyses.size();
                        int index = 0;
                        while(index < size) {
                            Object item = analyses.get(index);
                            index++;
                            analysisIds.add(((JSONObject)item).getString("question_id"));
                        }

                        // Size equality plus set equality rejects repeated or missing ids. With
                        // questions a, b and c, analyses for a, b and b pass the size check but
                        // give the set {a, b}, so the reply is rejected.
                        if(d1.k_2.E0(analysisIds).equals(idSet)) {
                            int capacity = d1.y.b0(d1.l_2.Z(analyses));
                            Map analysisById = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                            int count = analyses.size();
                            int position = 0;
                            while(position < count) {
                                Object item = analyses.get(position);
                                position++;
                                // Keys are unique here because the checks above already rejected
                                // repeats.
                                analysisById.put(((JSONObject)item).getString("question_id"), item);
                            }

                            ArrayList enriched = new ArrayList(d1.l_2.Z(questions));
                            for(JSONObject question : (List<JSONObject>) questions) {
                                JSONObject analysis = (JSONObject) d1.y.Z(question.getString("id"), analysisById);
                                Iterator<String> keys = analysis.keys();
                                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                                // The key collection of each analysis is compared with one built
                                // from question_id, category_id and question_type; a mismatch
                                // rejects the reply.
                                if(!x1.k_2.t0(x1.k_2.m0(keys)).equals(d1.j_2.j0(new String[]{"question_id", "category_id", "question_type"}))) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }

                                Map categoryNames = (Map) QuizStatsBuilder.categoryLabels.getValue();
                                String categoryId = analysis.getString("category_id");
                                Intrinsics.checkNotNullExpressionValue(categoryId, "getString(...)");
                                // A category_id with no entry in categoryLabels leaves category
                                // null, and the reply is rejected below.
                                String category = (String) categoryNames.get(y1.i_2.E0(categoryId).toString());
                                Object rawType = analysis.opt("question_type");
                                String typeText;
                                // A non-string question_type, such as a number, leaves the topic
                                // empty, which is then rejected.
                                if(rawType instanceof String) {
                                    typeText = (String) rawType;
                                }
                                else {
                                    typeText = null;
                                }

                                String topic;
                                if(typeText != null) {
                                    topic = y1.i_2.E0(typeText).toString();
                                }
                                else {
                                    topic = null;
                                }

                                if(topic == null) {
                                    topic = "";
                                }

                                // The topic must be 1 to 120 characters long; a length of 0 or 121
                                // fails.
                                if(category == null || topic.length() <= 0 || topic.length() > 120) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }

                                // Each question is copied through its string form before fields
                                // are added, so the input objects stay unchanged and the output
                                // keeps the question order.
                                enriched.add(new JSONObject(question.toString()).put("category", category).put("topic", topic));
                            }

                            return enriched;
                        }
                    }

                    // Reached when either the count or the id set differs.
                    throw new IllegalArgumentException("Failed requirement.");
                }
                default: {
                    JSONObject value = (JSONObject) input;
                    Intrinsics.checkNotNullParameter(value, "value");
                    JSONObject jobs = value.optJSONObject("jobs");
                    if(jobs != null) {
                        // Ids missing from jobs, and a missing jobs object, are skipped without
                        // error.
                        for(String jobId : (List<String>) this.questions) {
                            JSONObject job = jobs.optJSONObject(jobId);
                            if(job != null) {
                                // Only the status failed qualifies; any other job is left as it
                                // is.
                                if(!Intrinsics.areEqual(job.optString("status"), "failed")) {
                                    job = null;
                                }

                                if(job != null) {
                                    // Resets the failed job in place inside the caller's object:
                                    // status becomes queued, failures becomes 0, and any nextAt is
                                    // removed.
                                    job.put("status", "queued").put("failures", 0).remove("nextAt");
                                }
                            }
                        }
                    }

                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The declared RuntimeException return only lets callers write
        // throw, and the unchecked cast leaves the original exception object unchanged.
        throw (T) thrown;
    }
}
