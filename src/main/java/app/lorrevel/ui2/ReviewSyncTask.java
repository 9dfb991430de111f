/*
 * Implements both stages as one Function1 whose branch is fixed by the constructor used; invoke
 * receives the stored JSONObject to edit, changes it in place and returns Unit. The five Object
 * fields change meaning with the stage, so each branch casts them back to what its own constructor
 * stored. In stage 0, fetched questions are either written as a new dated bank for a non-active
 * day or merged into the active one, where only questions identical to their old versions keep
 * their correct and wrong marks and their links. Every thrown exception leaves unwrapped through
 * rethrowUnchecked.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.valranix.AppUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Stage 0 merges a fetched question list into the stored review bank;
 * stage 1 refreshes the daily and weekly report jobs.
 */
public final class ReviewSyncTask implements kotlin.jvm.functions.Function1 {
    /**
     * 0 selects the bank merge and 1 the report-job refresh; only the constructors set it.
     */
    public final int stage;
    public final LocalDate date;
    /**
     * Holds the LorreVel in stage 0 and the list of job keys to delete in stage 1; jsonObject,
     * callback and interval likewise hold the receipt, transform and new interval in stage 0, but
     * the daily key, weekly key and week start in stage 1.
     */
    public final Object repository;
    public final Object jsonObject;
    /**
     * May be null in stage 1, which then skips the daily job; stage 0 requires it.
     */
    public final JSONArray questions;
    public final Object callback;
    public final Object interval;

    /**
     * Receipt, callback and interval may each be null: a null receipt keeps whatever is stored, a
     * null callback skips the final hand-off, and a null interval leaves the bank's interval
     * alone.
     */
    public ReviewSyncTask(LocalDate date, LorreVel repository, JSONObject jsonObject, JSONArray questions, kotlin.jvm.functions.Function1 callback, Integer interval) {
        stage = 0;
        this.date = date;
        this.repository = repository;
        this.jsonObject = jsonObject;
        this.questions = questions;
        this.callback = callback;
        this.interval = interval;
    }

    /**
     * date gives both ends of the daily job's range, and weekStart gives the first day of the
     * weekly one.
     */
    public ReviewSyncTask(List keys, JSONArray questions, StudyReportManager studyReportManager, LocalDate date, String jobKey, String weeklyKey, LocalDate weekStart) {
        stage = 1;
        repository = keys;
        this.questions = questions;
        this.date = date;
        jsonObject = jobKey;
        callback = weeklyKey;
        interval = weekStart;
    }

    @Override
    public final Object invoke(Object object) {
        try {
            int stage = this.stage;
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
            int enoughAnswers = 0;
            LocalDate date = this.date;
            Object intervalValue = this.interval;
            Object callbackValue = this.callback;
            Object objectValue = this.jsonObject;
            LocalDate localDate = date;
            JSONArray questionArray = this.questions;
            Object repositoryValue = this.repository;
            switch (stage) {
                case 0:
                    LorreVel lorreVel = (LorreVel) repositoryValue;
                    JSONObject receipt = (JSONObject) objectValue;
                    kotlin.jvm.functions.Function1 transform = (kotlin.jvm.functions.Function1) callbackValue;
                    Integer newInterval = (Integer) intervalValue;
                    JSONObject bank = (JSONObject) object;
                    Intrinsics.checkNotNullParameter(bank, "it");
                    // Only the current date and later can be changed: an earlier date throws
                    // IllegalArgumentException with a view-only message before anything in the
                    // bank is touched.
                    if (localDate.compareTo(lorreVel.getCurrentDate()) < 0) {
                        throw new IllegalArgumentException("过去日期只可查看");
                    }
                    if (receipt != null) {
                        bank.put("remoteBankReceipt", receipt);
                    }
                    if (!localDate.equals(lorreVel.getActiveBankDay())) {
                        // Not the active bank day: store the new questions as a fresh bank.
                        kotlin.ranges.IntRange range = kotlin.ranges.RangesKt.until(0, questionArray.length());
                        // Each fetched item is normalised through Dialogs.parseQuestion and
                        // toJson, so the stored form follows QuizQuestion rather than the raw
                        // payload.
                        ArrayList questionList = new ArrayList(d1.l_2.Z(range));
                        Iterator rangeIterator = range.iterator();
                        while (true) {
                            kotlin.collections.IntIterator cursor = (kotlin.collections.IntIterator) rangeIterator;
                            if (cursor.hasNext()) {
                                int index = cursor.nextInt();
                                JSONObject item = questionArray.getJSONObject(index);
                                Intrinsics.checkNotNullExpressionValue(item, "getJSONObject(...)");
                                questionList.add(Dialogs.parseQuestion(item).toJson());
                            } else {
                                // The new revision is one more than the stored bank's revision for
                                // that day, read with optLong, so a day without a revision starts
                                // at 1 and a stored revision of 4 gives 5.
                                LorreVel.putDatedBank(bank, localDate, new JSONArray(questionList), lorreVel.getBankForDay(localDate).optLong("revision") + 1);
                                // transform sees the bank only after it has been written; with no
                                // transform the edit stays in the passed object.
                                if (transform != null) {
                                    transform.invoke(bank);
                                }
                                return unit;
                            }
                        }
                    } else {
                        // Merge path for the active day; the bank must already hold a questions
                        // array, since getJSONArray throws otherwise. Old positions are indexed by
                        // id so each fetched question can be compared with its previous version.
                        JSONArray oldQuestions = bank.getJSONArray("questions");
                        kotlin.ranges.IntRange oldRange = kotlin.ranges.RangesKt.until(0, oldQuestions.length());
                        // The map capacity comes from the old count through d1.y.b0 and is never
                        // below 16.
                        int capacity = d1.y.b0(d1.l_2.Z(oldRange));
                        if (capacity < 16) {
                            capacity = 16;
                        }
                        LinkedHashMap indexById = new LinkedHashMap(capacity);
                        Iterator oldRangeIterator = oldRange.iterator();
                        while (true) {
                            kotlin.collections.IntIterator oldCursor = (kotlin.collections.IntIterator) oldRangeIterator;
                            if (oldCursor.hasNext()) {
                                int oldIndex = oldCursor.nextInt();
                                // If two old entries share an id, the later position wins because
                                // put overwrites.
                                indexById.put(oldQuestions.getJSONObject(oldIndex).getString("id"), Integer.valueOf(oldIndex));
                            } else {
                                Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
                                // Correct ids come from the bank itself, while wrong ids come from
                                // lorreVel's state for this date.
                                Set wrongIds = lorreVel.wrongIdsFor(lorreVel.state, localDate);
                                ArrayList keptCorrectIds = new ArrayList();
                                ArrayList keptWrongIds = new ArrayList();
                                JSONArray newQuestionArray = new JSONArray();
                                // Ids whose question is identical to the one already in the bank.
                                LinkedHashSet unchangedIds = new LinkedHashSet();
                                int length = questionArray.length();
                                int index = 0;
                                while (index < length) {
                                    JSONObject item = questionArray.getJSONObject(index);
                                    Intrinsics.checkNotNullExpressionValue(item, "getJSONObject(...)");
                                    QuizQuestion quizQuestion = Dialogs.parseQuestion(item);
                                    String id = quizQuestion.id;
                                    Integer storedIndex = (Integer) indexById.get(id);
                                    int oldPosition = storedIndex != null ? storedIndex.intValue() : -1;
                                    // A question counts as unchanged only when its id was in the
                                    // old bank and both versions parse to equal QuizQuestion
                                    // values; a new id or an edited question does not.
                                    boolean unchanged = false;
                                    if (oldPosition >= 0) {
                                        JSONObject oldItem = oldQuestions.getJSONObject(oldPosition);
                                        Intrinsics.checkNotNullExpressionValue(oldItem, "getJSONObject(...)");
                                        if (Dialogs.parseQuestion(oldItem).equals(quizQuestion)) {
                                            unchanged = true;
                                        }
                                    }
                                    if (unchanged) {
                                        unchangedIds.add(id);
                                    }
                                    // Correct and wrong marks survive only for unchanged
                                    // questions; for example, an old correct question whose text
                                    // was edited loses its mark.
                                    if (unchanged && correctIds.contains(id)) {
                                        keptCorrectIds.add(id);
                                    }
                                    if (unchanged && wrongIds.contains(id)) {
                                        keptWrongIds.add(id);
                                    }
                                    // Every fetched question is kept, in fetched order, whether or
                                    // not it changed.
                                    newQuestionArray.put(quizQuestion.toJson());
                                    index++;
                                }
                                JSONObject links = LorreVel.autoReviewLinksOf(bank);
                                JSONObject autoReviewRetries = bank.optJSONObject("autoReviewRetries");
                                Iterator linkKeys = links.keys();
                                Intrinsics.checkNotNullExpressionValue(linkKeys, "keys(...)");
                                for (String key : (List<String>) x1.k_2.r0(x1.k_2.m0(linkKeys))) {
                                    // A link survives only if both its own id and the id it points
                                    // to are unchanged; a dropped link also loses its retry entry.
                                    if (!unchangedIds.contains(key) || !unchangedIds.contains(links.getString(key))) {
                                        links.remove(key);
                                        if (autoReviewRetries != null) {
                                            autoReviewRetries.remove(key);
                                        }
                                    }
                                }
                                if (autoReviewRetries != null) {
                                    // The remaining retry keys are pruned by a filter built from
                                    // unchangedIds, after the link loop has already removed
                                    // entries for dropped links.
                                    kotlin.sequences.Sequence retryKeys = d1.c_2.f("keys(...)", autoReviewRetries);
                                    LinkedSetPredicate linkedSetPredicate = new LinkedSetPredicate(unchangedIds, 1);
                                    Iterator staleRetryKeys = x1.k_2.r0(kotlin.sequences.SequencesKt.filterNot(retryKeys, linkedSetPredicate)).iterator();
                                    while (staleRetryKeys.hasNext()) {
                                        autoReviewRetries.remove((String) staleRetryKeys.next());
                                    }
                                }
                                JSONObject reanswerCounts = bank.optJSONObject("bankReanswerCounts");
                                // Re-answer counts are pruned with a contains reference on
                                // unchangedIds; this happens before the re-answered ids are
                                // collected below.
                                if (reanswerCounts != null) {
                                    Iterator countKeys = reanswerCounts.keys();
                                    if (countKeys != null) {
                                        kotlin.sequences.Sequence countSequence = x1.k_2.m0(countKeys);
                                        monitor.DispatchFunction containsReference = new monitor.DispatchFunction(1, unchangedIds, Set.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 0, 22);
                                        Iterator staleCountKeys = x1.k_2.r0(kotlin.sequences.SequencesKt.filterNot(countSequence, containsReference)).iterator();
                                        while (staleCountKeys.hasNext()) {
                                            reanswerCounts.remove((String) staleCountKeys.next());
                                        }
                                    }
                                }
                                JSONObject retryRemaining = bank.optJSONObject("newQuestionRetryRemaining");
                                // Per-question remaining retry counts are pruned by the same kind
                                // of filter over unchangedIds.
                                if (retryRemaining != null) {
                                    kotlin.sequences.Sequence remainingKeys = d1.c_2.f("keys(...)", retryRemaining);
                                    monitor.DispatchFunction containsReference2 = new monitor.DispatchFunction(1, unchangedIds, Set.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 0, 23);
                                    Iterator staleRemainingKeys = x1.k_2.r0(kotlin.sequences.SequencesKt.filterNot(remainingKeys, containsReference2)).iterator();
                                    while (staleRemainingKeys.hasNext()) {
                                        retryRemaining.remove((String) staleRemainingKeys.next());
                                    }
                                }
                                ArrayList newQuestionList = Dialogs.toJsonObjectList(newQuestionArray);
                                ArrayList oldQuestionList = Dialogs.toJsonObjectList(oldQuestions);
                                ArrayList oldIds = new ArrayList(d1.l_2.Z(oldQuestionList));
                                for (Object oldQuestion : oldQuestionList) {
                                    oldIds.add(((JSONObject) oldQuestion).getString("id"));
                                }
                                ArrayList reansweredIds = new ArrayList();
                                // Re-answered ids are taken in the old bank's order, and only for
                                // ids still present in the pruned count map; with no count map,
                                // none qualify.
                                for (Object oldId : oldIds) {
                                    String idValue = (String) oldId;
                                    boolean reanswered;
                                    if (reanswerCounts != null) {
                                        reanswered = reanswerCounts.has(idValue);
                                    } else {
                                        reanswered = false;
                                    }
                                    if (reanswered) {
                                        reansweredIds.add(oldId);
                                    }
                                }
                                int newCapacity = d1.y.b0(d1.l_2.Z(newQuestionList));
                                if (newCapacity < 16) {
                                    newCapacity = 16;
                                }
                                // Id lookup for the new list, sized by the same rule as the old
                                // index.
                                LinkedHashMap newById = new LinkedHashMap(newCapacity);
                                for (Object newQuestion : newQuestionList) {
                                    newById.put(((JSONObject) newQuestion).getString("id"), newQuestion);
                                }
                                Set reansweredSet = d1.k_2.E0(reansweredIds);
                                ArrayList leadingQuestions = new ArrayList();
                                // Questions without a re-answer entry come first, in fetched
                                // order: fetched a, b, c with b re-answered gives leading a, c.
                                for (Object newQuestion : newQuestionList) {
                                    if (!reansweredSet.contains(((JSONObject) newQuestion).getString("id"))) {
                                        leadingQuestions.add(newQuestion);
                                    }
                                }
                                // Re-answered questions are moved to the end of the bank.
                                ArrayList trailingQuestions = new ArrayList();
                                // Re-answered questions follow in old-bank order; an id the fetch
                                // no longer contains is skipped because the lookup returns null.
                                for (Object reansweredId : reansweredIds) {
                                    JSONObject found = (JSONObject) newById.get((String) reansweredId);
                                    if (found != null) {
                                        trailingQuestions.add(found);
                                    }
                                }
                                ArrayList merged = d1.k_2.s0(leadingQuestions, trailingQuestions);
                                // The bank's revision must exist here, since getLong throws when
                                // it is absent; the correct and wrong lists are replaced by the
                                // kept ones, not merged.
                                bank.put("questions", new JSONArray(merged)).put("revision", bank.getLong("revision") + 1).put("correctQuestionIds", new JSONArray(keptCorrectIds)).put("wrongQuestionIds", new JSONArray(keptWrongIds));
                                // timedExhaustedIds is rebuilt from its stored set together with
                                // unchangedIds through d1 helpers.
                                bank.put("timedExhaustedIds", new JSONArray(d1.k_2.u0(d1.k_2.m0(GateHelpers.stringSet("timedExhaustedIds", bank), unchangedIds))));
                                JSONObject questionRetries = bank.optJSONObject("questionRetries");
                                // questionRetries is pruned by the contains filter on
                                // unchangedIds, like the other per-question maps.
                                if (questionRetries != null) {
                                    kotlin.sequences.Sequence questionRetryKeys = d1.c_2.f("keys(...)", questionRetries);
                                    monitor.DispatchFunction containsReference3 = new monitor.DispatchFunction(1, unchangedIds, Set.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 0, 24);
                                    Iterator staleQuestionRetryKeys = x1.k_2.r0(kotlin.sequences.SequencesKt.filterNot(questionRetryKeys, containsReference3)).iterator();
                                    while (staleQuestionRetryKeys.hasNext()) {
                                        questionRetries.remove((String) staleQuestionRetryKeys.next());
                                    }
                                }
                                // The cursor is recomputed because question positions may have
                                // moved during the merge.
                                bank.put("cursor", LorreVel.firstUnansweredIndex(bank, false));
                                // The interval is written, and the round reset, only when a new
                                // value was given and differs: stored 3 with new 5 resets, while
                                // new 3 or null leaves it as is.
                                if (newInterval != null && bank.getInt("interval") != newInterval.intValue()) {
                                    bank.put("interval", newInterval.intValue());
                                    LorreVel.resetRoundNow(lorreVel, bank);
                                }
                                JSONObject pending = bank.optJSONObject("pending");
                                // A pending item is reconciled only when a transform exists and
                                // the pending source is not review.
                                if (transform != null && pending != null && !Intrinsics.areEqual(pending.optString("source"), "review")) {
                                    String pendingId = pending.optString("id");
                                    Iterator mergedIterator = merged.iterator();
                                    int position = 0;
                                    // Finds the pending id's position in merged, or -1 when it is
                                    // not there.
                                    while (true) {
                                        if (!mergedIterator.hasNext()) {
                                            position = -1;
                                            break;
                                        } else if (Intrinsics.areEqual(((JSONObject) mergedIterator.next()).optString("id"), pendingId)) {
                                            break;
                                        } else {
                                            position++;
                                        }
                                    }
                                    // A pending item whose question changed or vanished is
                                    // consumed; if the merged bank is empty, cooldownUntil is also
                                    // set to 0.
                                    if (!unchangedIds.contains(pendingId) || position < 0) {
                                        LorreVel.consumePending(bank);
                                        if (merged.isEmpty()) {
                                            bank.put("cooldownUntil", 0);
                                        }
                                    } else {
                                        // Otherwise the pending item is pointed at its new
                                        // position under the new revision; a pending question at
                                        // index 2 of merged gets bankIndex 2.
                                        pending.put("bankRevision", bank.getLong("revision")).put("bankIndex", position);
                                    }
                                }
                                // Called once at the end, so the consumer sees the fully merged
                                // bank.
                                if (transform != null) {
                                    transform.invoke(bank);
                                }
                                return unit;
                            }
                        }
                    }
                default:
                    // Stage 1 casts its reused fields back to job keys, daily key, weekly key and
                    // week start; the received object is the store that holds jobs.
                    Iterable iterable = (List) repositoryValue;
                    String dailyKey = (String) objectValue;
                    String weeklyKey = (String) callbackValue;
                    LocalDate weekStart = (LocalDate) intervalValue;
                    JSONObject value = (JSONObject) object;
                    Intrinsics.checkNotNullParameter(value, "value");
                    JSONObject jobs = value.optJSONObject("jobs");
                    // A missing jobs object is created and attached first, so every later edit
                    // lands inside the stored value.
                    if (jobs == null) {
                        jobs = new JSONObject();
                        value.put("jobs", jobs);
                    }
                    Iterator keyIterator = iterable.iterator();
                    // Every listed key is removed before anything is added, so a key that is also
                    // used for the new daily or weekly job gets rebuilt.
                    while (keyIterator.hasNext()) {
                        jobs.remove((String) keyIterator.next());
                    }
                    if (questionArray != null) {
                        kotlin.Lazy fallbackConfig = QuizStatsBuilder.reportConfig;
                        JSONObject summary = QuizStatsBuilder.summarizeAnswers(Dialogs.toJsonObjectList(questionArray));
                        int correct = summary.getInt("correct");
                        // A daily report needs at least three answers judged right or wrong: 2
                        // correct and 1 wrong gives 3 and keeps the rows, while 1 and 1 gives 2.
                        if (summary.getInt("wrong") + correct >= 3) {
                            enoughAnswers = 1;
                        }
                        // date must be non-null when questions are given, since checkNotNull
                        // throws otherwise.
                        Intrinsics.checkNotNull(localDate);
                        JSONObject daily = StudyReportManager.newJob("daily", localDate, localDate).put("rows", questionArray);
                        if (enoughAnswers == 0) {
                            // Too few answers still stores a daily job, marked skipped with a
                            // reason and without its rows.
                            daily.put("status", "skipped").put("reason", "昨天判出对错的题少于 3 道。").remove("rows");
                        }
                        jobs.put(dailyKey, daily);
                    }
                    // The weekly job is added only when absent, so an existing one survives unless
                    // its key was in the removal list; it spans weekStart to six days later, seven
                    // days in all.
                    if (!jobs.has(weeklyKey)) {
                        LocalDate plusDays = weekStart.plusDays(6L);
                        Intrinsics.checkNotNullExpressionValue(plusDays, "plusDays(...)");
                        jobs.put(weeklyKey, StudyReportManager.newJob("weekly", weekStart, plusDays));
                    }
                    return unit;
            }
        } catch (Throwable throwable) {
            // Exceptions from either stage, including the checked JSONException from org.json,
            // leave as they are instead of being wrapped.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Erased generics make the cast to T unchecked, so any Throwable is rethrown as-is; the method
     * never returns, and its RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
