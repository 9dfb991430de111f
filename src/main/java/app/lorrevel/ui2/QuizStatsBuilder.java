/*
 * Builds JSON reports from quiz answer records, each a JSONObject with fields such as category,
 * result, date and topic. Lazily loaded configuration values back the reports: one supplies the
 * fallback subject, one maps categories to domains, and one holds the labels used for topic
 * categories. buildStatsReport groups answers by domain into CategoryStatistics and derives
 * findings, either as rises against a previous period or as strengths and weaknesses. It asks a
 * StatsReportBuilder to render the findings only when some exist. buildTopicsReport filters
 * answers to a date range and groups them by domain and topic into KnowledgePoint entries.
 * summarizeAnswers gives the counts and percentages used by both.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public abstract class QuizStatsBuilder {

    /**
     * Read through getValue as a JSONObject. Its fallbacks.subject string names the domain for
     * categories that are missing from the domain map.
     */
    public static final kotlin.Lazy reportConfig;

    public static final kotlin.Lazy secondaryConfig;

    public static final kotlin.Lazy categoryLabels;

    /**
     * Read through getValue as a Map from a record's category string to its domain id. Every
     * grouping loop in this class looks categories up here.
     */
    public static final kotlin.Lazy categoryDomains;

    static {
        // Each DataLoader gets its own mode number. kotlin.LazyKt.lazy defers each load until the
        // first getValue, so nothing is read when the class initializes.
        DataLoader configLoader = new DataLoader(11);
        reportConfig = kotlin.LazyKt.lazy(configLoader);
        DataLoader secondaryLoader = new DataLoader(12);
        secondaryConfig = kotlin.LazyKt.lazy(secondaryLoader);
        DataLoader labelsLoader = new DataLoader(13);
        categoryLabels = kotlin.LazyKt.lazy(labelsLoader);
        DataLoader domainsLoader = new DataLoader(14);
        categoryDomains = kotlin.LazyKt.lazy(domainsLoader);
    }

    /**
     * questions is the current period. A non-null prevQuestions switches the findings to
     * comparison mode. parseAnswer turns the overall stats and the non-empty findings into the
     * findings JSON. The report holds stats, domains (every grouped domain, eligible or not) and
     * findings.
     */
    public static JSONObject buildStatsReport(List questions, ArrayList prevQuestions, StatsReportBuilder parseAnswer) throws JSONException {
        // Group the current questions by their domain.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Object item : questions) {
            JSONObject jSONObject = (JSONObject) item;
            // A category missing from the domain map falls into the fallback subject. The
            // LinkedHashMap keeps the groups in first-seen order.
            String domain = (String) ((Map) categoryDomains.getValue()).get(jSONObject.optString("category"));
            if (domain == null) {
                domain = fallbackSubject();
            }
            Object group = linkedHashMap.get(domain);
            if (group == null) {
                group = new ArrayList();
                linkedHashMap.put(domain, group);
            }
            ((List) group).add(item);
        }
        ArrayList statsList = new ArrayList(linkedHashMap.size());
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            String domainId = (String) entry.getKey();
            List domainQuestions = (List) entry.getValue();
            statsList.add(new CategoryStatistics(domainId, domainQuestions));
        }
        // categories keeps every domain for the domains output. Only the entries flagged eligible
        // feed the findings.
        Iterable categories = d1.k_2.v0(statsList, new SortComparator2(11));
        ArrayList eligibleCategories = new ArrayList();
        for (Object item : categories) {
            if (((CategoryStatistics) item).eligible) {
                eligibleCategories.add(item);
            }
        }
        LinkedHashMap findings;
        if (prevQuestions != null) {
            LinkedHashMap previousGroups = new LinkedHashMap();
            for (Object item : prevQuestions) {
                JSONObject jSONObject2 = (JSONObject) item;
                String domain = (String) ((Map) categoryDomains.getValue()).get(jSONObject2.optString("category"));
                if (domain == null) {
                    domain = fallbackSubject();
                }
                Object group = previousGroups.get(domain);
                if (group == null) {
                    group = new ArrayList();
                    previousGroups.put(domain, group);
                }
                ((List) group).add(item);
            }
            // Keyed by domain id, so each current category can look up its statistics for the
            // previous period.
            LinkedHashMap previousStats = new LinkedHashMap(d1.y.b0(previousGroups.size()));
            for (Map.Entry entry2 : (Set<Map.Entry>) previousGroups.entrySet()) {
                Object key = entry2.getKey();
                String domainId = (String) entry2.getKey();
                List domainQuestions = (List) entry2.getValue();
                previousStats.put(key, new CategoryStatistics(domainId, domainQuestions));
            }
            // Keep only domains whose accuracy rose since the previous period.
            ArrayList improvements = new ArrayList();
            for (Object item : eligibleCategories) {
                CategoryStatistics current = (CategoryStatistics) item;
                kotlin.Pair improvement = null;
                // A domain that was absent before, or present but not eligible then, gives no
                // comparison and no improvement.
                CategoryStatistics previous = (CategoryStatistics) previousStats.get(current.categoryId);
                if (previous != null) {
                    if (!previous.eligible) {
                        previous = null;
                    }
                    if (previous != null) {
                        // The change is rounded to two decimals. For example, accuracies 72.456
                        // and 70.0 give Math.round(245.6) = 246, and 246 / 100 = 2.46. Only a
                        // positive rounded change counts, so a rise below 0.005 points rounds to 0
                        // and is dropped.
                        double change = Math.round((current.accuracy - previous.accuracy) * 100) / 100.0d;
                        Double boxedChange = change;
                        kotlin.Pair pair = new kotlin.Pair(current, boxedChange);
                        if (change > 0.0d) {
                            improvement = pair;
                        }
                    }
                }
                if (improvement != null) {
                    improvements.add(improvement);
                }
            }
            // The improvement pairs are ordered with SortComparator2(14) and passed to d1.k_2.x0
            // with 3. Each selected pair becomes its category's JSON with the change added under
            // changeInPercentagePoints.
            Iterable topImprovements = d1.k_2.x0(d1.k_2.v0(improvements, new SortComparator2(14)), 3);
            ArrayList improvedDomains = new ArrayList(d1.l_2.Z(topImprovements));
            for (kotlin.Pair pair : (Iterable<kotlin.Pair>) topImprovements) {
                CategoryStatistics category = (CategoryStatistics) pair.getFirst();
                double change = ((Number) pair.getSecond()).doubleValue();
                improvedDomains.add(CategoryStatistics.toJsonWithTopics(category, null, 1).put("changeInPercentagePoints", change));
            }
            // next_suggestions draws on all eligible categories, not only on those that improved.
            Iterable topSuggestions = d1.k_2.x0(d1.k_2.v0(eligibleCategories, new SortComparator2(15)), 3);
            ArrayList nextSuggestions = new ArrayList(d1.l_2.Z(topSuggestions));
            for (CategoryStatistics category : (Iterable<CategoryStatistics>) topSuggestions) {
                nextSuggestions.add(CategoryStatistics.toJsonWithTopics(category, null, 1));
            }
            findings = d1.y.a0(new kotlin.Pair("improved_domains", improvedDomains), new kotlin.Pair("next_suggestions", nextSuggestions));
        } else {
            ArrayList strongCategories = new ArrayList();
            for (Object item : eligibleCategories) {
                CategoryStatistics category = (CategoryStatistics) item;
                // A strength needs at least two correct answers and an accuracy of 80 or more. A
                // category with one correct answer never qualifies, whatever its accuracy.
                if (category.correct >= 2 && category.accuracy >= 80.0d) {
                    strongCategories.add(item);
                }
            }
            Iterable topStrengths = d1.k_2.x0(d1.k_2.v0(strongCategories, new SortComparator2(13)), 3);
            ArrayList strengths = new ArrayList(d1.l_2.Z(topStrengths));
            for (CategoryStatistics category : (Iterable<CategoryStatistics>) topStrengths) {
                strengths.add(CategoryStatistics.toJsonWithTopics(category, "correct", 2));
            }
            kotlin.Pair strengthsPair = new kotlin.Pair("strengths", strengths);
            ArrayList weakCategories = new ArrayList();
            for (Object item : eligibleCategories) {
                CategoryStatistics category = (CategoryStatistics) item;
                // A weakness needs at least two wrong answers and an accuracy of 50 or less.
                // Exactly 50.0 still qualifies.
                if (category.wrong >= 2 && category.accuracy <= 50.0d) {
                    weakCategories.add(item);
                }
            }
            Iterable topWeaknesses = d1.k_2.x0(d1.k_2.v0(weakCategories, new SortComparator2(12)), 3);
            ArrayList weaknesses = new ArrayList(d1.l_2.Z(topWeaknesses));
            for (CategoryStatistics category : (Iterable<CategoryStatistics>) topWeaknesses) {
                weaknesses.add(CategoryStatistics.toJsonWithTopics(category, "wrong", 2));
            }
            findings = d1.y.a0(strengthsPair, new kotlin.Pair("weaknesses", weaknesses));
        }
        JSONObject stats = summarizeAnswers(questions);
        Collection collectionValues = findings.values();
        // Only ask the report builder when at least one finding list has entries.
        boolean hasFindings = false;
        Iterator valueIterator = collectionValues.iterator();
        while (valueIterator.hasNext()) {
            List list = (List) valueIterator.next();
            if (!list.isEmpty()) {
                hasFindings = true;
                break;
            }
        }
        JSONObject findingsJson;
        if (hasFindings) {
            // parseAnswer receives the overall stats and the findings map of JSON lists. Its
            // return value is used as the findings JSON unchanged.
            findingsJson = (JSONObject) parseAnswer.invoke(stats, findings);
        } else {
            // When nothing is found, each findings key is still written with an empty JSONArray,
            // so the output has the same keys in both cases.
            Map emptyFindings = new LinkedHashMap(d1.y.b0(findings.size()));
            Iterator entryIterator = findings.entrySet().iterator();
            while (entryIterator.hasNext()) {
                emptyFindings.put(((Map.Entry) entryIterator.next()).getKey(), new JSONArray());
            }
            findingsJson = new JSONObject(emptyFindings);
        }
        JSONObject report = new JSONObject().put("stats", stats);
        // Every grouped domain is listed in the order of categories, with its id, name, statistics
        // and question rows.
        ArrayList domains = new ArrayList(d1.l_2.Z(categories));
        for (CategoryStatistics category : (Iterable<CategoryStatistics>) categories) {
            domains.add(new JSONObject().put("id", category.categoryId).put("name", category.name).put("stats", category.statistics)
                    .put("questions", new JSONArray(category.rows)));
        }
        return report.put("domains", new JSONArray(domains)).put("findings", findingsJson);
    }

    public static String fallbackSubject() throws JSONException {
        // Throws JSONException when fallbacks or its subject string is missing. That exception
        // propagates out of every grouping loop that needs a fallback.
        return ((JSONObject) reportConfig.getValue()).getJSONObject("fallbacks").getString("subject");
    }

    /**
     * Replies that end with ``` and pass the y1.p_2.e0 check with ``` take a branch that reworks
     * the string before parsing. Any remaining text that is not a JSON object makes the JSONObject
     * constructor throw JSONException.
     */
    public static JSONObject parseJsonFromReply(String reply) throws JSONException {
        String string = y1.i_2.E0(reply).toString();
        if (y1.p_2.e0(string, "```") && string.endsWith("```")) {
            string = y1.i_2.E0(y1.i_2.j0(3, y1.i_2.x0(string, '\n', string))).toString();
        }
        return new JSONObject(string);
    }

    /**
     * Dates are compared as strings against LocalDate.toString values, which is inclusive at both
     * ends. This matches chronological order only when the record dates use the same ISO form.
     */
    public static JSONObject buildTopicsReport(ArrayList questions, LocalDate startDate, LocalDate endDate) throws JSONException {
        String string = startDate.toString();
        String string2 = endDate.toString();
        ArrayList inRange = new ArrayList();
        for (Object item : questions) {
            JSONObject jSONObject = (JSONObject) item;
            String date = jSONObject.optString("date");
            if (date.compareTo(string) >= 0 && date.compareTo(string2) <= 0) {
                String topic = jSONObject.optString("topic");
                if (!y1.i_2.q0(topic)) {
                    inRange.add(item);
                }
            }
        }
        // Group by (domain, trimmed topic).
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (Object item : inRange) {
            JSONObject jSONObject2 = (JSONObject) item;
            String domain = (String) ((Map) categoryDomains.getValue()).get(jSONObject2.optString("category"));
            if (domain == null) {
                domain = fallbackSubject();
            }
            // kotlin.Pair compares by value, so records with the same domain and trimmed topic
            // share one group.
            kotlin.Pair key = new kotlin.Pair(domain, y1.i_2.E0(jSONObject2.getString("topic")).toString());
            Object group = linkedHashMap.get(key);
            if (group == null) {
                group = new ArrayList();
                linkedHashMap.put(key, group);
            }
            ((List) group).add(item);
        }
        ArrayList points = new ArrayList(linkedHashMap.size());
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            kotlin.Pair key = (kotlin.Pair) entry.getKey();
            List pointQuestions = (List) entry.getValue();
            points.add(new KnowledgePoint((String) key.getFirst(), (String) key.getSecond(), pointQuestions));
        }
        // The nested SortComparator chain, ending in SortComparator2(16), decides the order of the
        // points. The ordered list is then passed to d1.k_2.x0 with 20.
        Iterable iterable = d1.k_2.x0(d1.k_2.v0(points, new SortComparator(4, new SortComparator(3, new SortComparator(6, new SortComparator(5, new SortComparator2(16)))))), 20);
        JSONObject jSONObjPut = new JSONObject().put("start", startDate.toString()).put("end", endDate.toString());
        ArrayList topics = new ArrayList(d1.l_2.Z(iterable));
        for (KnowledgePoint point : (Iterable<KnowledgePoint>) iterable) {
            JSONObject topicJson = new JSONObject();
            Map labels = (Map) categoryLabels.getValue();
            // The category is written through d1.y.Z with the label map. Each topic then gets its
            // own summarizeAnswers stats and its raw records.
            JSONObject withTopic = topicJson.put("category", d1.y.Z(point.category, labels)).put("topic", point.topic);
            List pointQuestions = point.questions;
            topics.add(withTopic.put("stats", summarizeAnswers(pointQuestions)).put("questions", new JSONArray(pointQuestions)));
        }
        return jSONObjPut.put("topics", new JSONArray(topics));
    }

    public static LocalDate previousWeekStart(LocalDate date) {
        // Steps back to the Monday of date's week, since getValue is 1 for Monday through 7 for
        // Sunday, then one more week. For a Wednesday, getValue 3 subtracts 2 days to reach
        // Monday, then 7 more days.
        return date.minusDays(date.getDayOfWeek().getValue() - 1L).minusWeeks(1L);
    }

    /**
     * Counts results equal to correct, wrong and unjudged in three passes. Any other result value
     * adds only to total. completion is submitted over total and accuracy is correct over judged,
     * both as percentages rounded to two decimals. Each is written as JSON null when its divisor
     * is zero.
     */
    public static JSONObject summarizeAnswers(List questions) {
        try {
            Object accuracy = null;
            int unjudged = 0;
            int correct = 0;
            if (!questions.isEmpty()) {
                Iterator iterator = questions.iterator();
                while (iterator.hasNext()) {
                    // The ++correct < 0 test trips only on int overflow. That branch calls a.a_2.T
                    // and then throw null, which raises a NullPointerException.
                    if (Intrinsics.areEqual(((JSONObject) iterator.next()).optString("result"), "correct") && ++correct < 0) {
                        a.a_2.T();
                        throw null;
                    }
                }
            }
            int wrong = 0;
            if (!questions.isEmpty()) {
                Iterator iterator = questions.iterator();
                while (iterator.hasNext()) {
                    if (Intrinsics.areEqual(((JSONObject) iterator.next()).optString("result"), "wrong") && ++wrong < 0) {
                        a.a_2.T();
                        throw null;
                    }
                }
            }
            int judged = correct + wrong;
            if (!questions.isEmpty()) {
                Iterator iterator = questions.iterator();
                while (iterator.hasNext()) {
                    if (Intrinsics.areEqual(((JSONObject) iterator.next()).optString("result"), "unjudged") && ++unjudged < 0) {
                        a.a_2.T();
                        throw null;
                    }
                }
            }
            int submitted = unjudged + judged;
            JSONObject jSONObjPut = new JSONObject().put("total", questions.size()).put("submitted", submitted).put("correct", correct)
                    .put("wrong", wrong);
            int size = questions.size();
            Object completion;
            if (size == 0) {
                completion = null;
            } else {
                // Example: 7 submitted out of 9 gives 70000 / 9 = 7777.78, rint gives 7778, and
                // dividing by 100 gives 77.78.
                completion = Math.rint(submitted * 10000.0d / size) / 100;
            }
            JSONObject jSONObjPut2 = jSONObjPut.put("completion", completion == null ? JSONObject.NULL : completion);
            if (judged != 0) {
                // Example: 3 correct out of 4 judged gives rint(7500.0) / 100 = 75.0. Unjudged
                // answers do not lower the accuracy.
                accuracy = Math.rint(correct * 10000.0d / judged) / 100;
            }
            return jSONObjPut2.put("accuracy", accuracy == null ? JSONObject.NULL : accuracy);
        } catch (Throwable thrown) {
            // Any Throwable leaves the method unchanged through sneakyThrow, even though the
            // method declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erases to Throwable, so the original object is thrown as
        // it is. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
