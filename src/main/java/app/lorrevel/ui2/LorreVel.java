/*
 * Keeps the whole persistent state of a quiz-gated app-usage controller in one JSON object, loaded
 * from lorrevel.json in the data directory and rewritten in full on every change. The constructor
 * loads or rebuilds that object, runs one-time migrations that are each keyed on a missing field,
 * saves if anything changed, and then sweeps unreferenced images. At run time, every change goes
 * through updateState: it deep-copies the state, lets an update object edit the copy, writes the
 * copy to disk and only then swaps it in. The static helpers work on whichever JSONObject they are
 * handed, which is usually that copy inside an update. The synchronized instance methods read the
 * live state. Together they cover the day's question bank, the pending question, mistakes and
 * review links, usage quotas, pauses, penalties, manual time windows and the parent PIN.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import usage.UsageListener;
import kotlin.text.Charsets;

/**
 * Most public accessors lock on the instance. The state field is replaced as a whole by
 * updateState rather than edited in place, so a reader holding the lock always sees one complete
 * version.
 */
public final class LorreVel {
    public static volatile LorreVel instance;
    public static final LorreVelHelper helper = new LorreVelHelper();

    /** The process's one gate store, built on first use by LorreVelHelper.getGateStore. */
    public static LorreVel getInstance(android.content.Context context) {
        return helper.getGateStore(context);
    }

    /**
     * Set by recordUsage to the time of the last usage sample. refreshUsage compares against it so
     * that samples are taken at most once every 20 seconds unless forced.
     */
    public Long lastUsageSample;
    /**
     * The one manual-grading attempt that commitAnswer may complete. It is matched by identity,
     * and it is dropped whenever mode, settings or re-answer policy change, because it holds a
     * snapshot of them.
     */
    public AnswerAttempt pendingAttempt;
    public final File dataDir;
    /**
     * When non-null, pause and penalty timing use SystemClock.elapsedRealtime and this holder's
     * bootCount. When null, they use the clock value and a boot count of 0.
     */
    public final ValueHolder clockSource;
    public final UsageListener usageListener;
    public final kotlin.jvm.functions.Function0 clock;
    public final File gateFile;
    public final kotlinx.coroutines.flow.MutableSharedFlow stateQueue;
    public final kotlinx.coroutines.flow.SharedFlow stateFlow;
    public final UsageAggregator usageHistory;
    public final ImageCache questionImages;
    public final ImageCache answerImages;
    /**
     * True only when an existing state file failed to load or validate, a copy of it was kept, and
     * the state was rebuilt from the sample configuration.
     */
    public final boolean repairedOnLoad;
    /**
     * The live state document. updateState never edits it; it builds a changed copy and assigns it
     * here only after that copy has been written to disk.
     */
    public JSONObject state;
    /**
     * True when the data directory holds at least one file accepted by DamagedBackupFilter at
     * construction time.
     */
    public final boolean hasUsageFiles;
    /**
     * Ids gathered from the contents of those filtered files, or null if reading any of them
     * failed. A null value turns off the answer-image sweeps in the constructor and in
     * syncStudyAnswers.
     */
    public final Set pendingIds;

    /**
     * Loads, repairs and migrates state in a fixed order: read or create, validate, back up and
     * rebuild on failure, run the one-time migrations, save if needed, then sweep images. Every
     * error is rethrown unchecked through sneakyThrow.
     */
    public LorreVel(File dataDir, ValueHolder clockSource, PackageFilter packageFilter, StarterSetLoader starterLoader,
                    UsageListener usageListener) {
        try {
            // The time source is always this function, whether or not clockSource is given.
            // clockSource only affects elapsed-time measurement and the boot count.
            kotlin.jvm.functions.Function0 clock = CurrentTimeMillisFunction.INSTANCE;
            this.dataDir = dataDir;
            this.clockSource = clockSource;
            this.usageListener = usageListener;
            this.clock = clock;
            this.gateFile = new File(dataDir, "lorrevel.json");
            // stateQueue is called after bank edits and day completion (applyBankUpdate,
            // completeDay). stateFlow is built on top of it.
            stateQueue = kotlinx.coroutines.flow.SharedFlowKt.MutableSharedFlow(1, 0, b2.a_2.SUSPEND);
            stateFlow = kotlinx.coroutines.flow.FlowKt.asSharedFlow(stateQueue);
            usageHistory = new UsageAggregator(new File(dataDir, "usage-history"), packageFilter);
            questionImages = new ImageCache(dataDir, clock);
            answerImages = new ImageCache(new File(dataDir, "study-answers"), clock);
            // Creates the directory before any read or temp-file creation, so the backup and write
            // steps below have somewhere to put files.
            dataDir.mkdirs();
            boolean repaired = false;
            JSONObject loaded;
            try {
                if (gateFile.exists()) {
                    String rawText = n1.j_2.o0(gateFile, Charsets.UTF_8);
                    loaded = new JSONObject(rawText);
                    // The saved bank is validated with the strict flag. The pending question is
                    // validated on its own below, wrapped in a one-element array and with the flag
                    // off.
                    LorreVelHelper.validateQuestions(loaded.getJSONArray("questions"), true);
                    JSONObject pendingObject = loaded.optJSONObject("pending");
                    if (pendingObject != null) {
                        JSONArray pendingQuestions = new JSONArray().put(pendingObject);
                        LorreVelHelper.validateQuestions(pendingQuestions, false);
                    }
                    // Both calls here are made only so that they throw. A state without valid
                    // settings or without a packages array fails validation and goes down the
                    // repair path.
                    GateHelpers.settingsOf(loaded);
                    loaded.getJSONArray("packages");
                } else {
                    // First install: the sample configuration is built around a stored starter
                    // image. Only this branch turns on the first-run guide; the repair branch
                    // below does not.
                    loaded = LorreVelHelper.buildSampleConfig(questionImages.storeImage((byte[]) starterLoader.invoke()))
                            .put("showFirstRunGuide", true);
                }
            } catch (Exception error) {
                // If there was no file, the failure came from building the sample configuration
                // itself. Retrying would not help, so the error is passed on to the outer handler.
                if (!gateFile.exists()) {
                    throw error;
                }
                // Keep a copy of the unreadable state file next to it before starting over.
                File damagedBackup = File.createTempFile("lorrevel-damaged-" + clock.invoke() + "-", ".tmp", dataDir);
                try {
                    try (FileOutputStream output = new FileOutputStream(damagedBackup)) {
                        try (FileInputStream input = new FileInputStream(gateFile)) {
                            i0.k_2.t(input, output);
                        }
                        output.getFD().sync();
                    }
                    // The final name is the temp file's name cut at its last dot, with ".json"
                    // added. GateHelpers.replaceFile is given the copy and that target.
                    String name = damagedBackup.getName();
                    int dotIndex = name.lastIndexOf(".", y1.i_2.l0(name));
                    if (dotIndex != -1) {
                        name = name.substring(0, dotIndex);
                    }
                    GateHelpers.replaceFile(damagedBackup, n1.j_2.q0(damagedBackup, name.concat(".json")));
                } finally {
                    // Runs whether or not the copy and replace succeeded, so no temp file is left
                    // behind.
                    damagedBackup.delete();
                }
                repaired = true;
                // The rebuilt state starts from the sample bank. The damaged content survives only
                // in the backup written above.
                loaded = LorreVelHelper.buildSampleConfig(questionImages.storeImage((byte[]) starterLoader.invoke()));
            }
            repairedOnLoad = repaired;

            state = loaded;
            // Usage samples are measured from appUsageSince. A state without it gets the current
            // clock value as its starting point, and the flag forces a save below.
            boolean usageBaseMissing = usageHistory != null && !loaded.has("appUsageSince");
            if (usageBaseMissing) {
                state.put("appUsageSince", ((Number) clock.invoke()).longValue());
            }
            // Migration to the sequential bank. It recomputes wrongQuestionIds from the mistake
            // snapshots, then turns each entry of any legacy reviewQueue into an extra bank
            // question.
            boolean sequentialBank = state.optBoolean("sequentialBank");
            if (!sequentialBank) {
                JSONArray questions = state.getJSONArray("questions");
                Set correctIds = GateHelpers.stringSet("correctQuestionIds", state);
                JSONObject mistakes = state.optJSONObject("mistakes");
                JSONObject safeMistakes = mistakes == null ? new JSONObject() : mistakes;
                ArrayList wrongIds = new ArrayList<>();
                int questionCount = questions.length();
                for (int index = 0; index < questionCount; index++) {
                    JSONObject questionObject = questions.getJSONObject(index);
                    QuizQuestion question = Dialogs.parseQuestion(questionObject);
                    String id = question.id;
                    JSONObject mistakeItem = safeMistakes.optJSONObject(id);
                    JSONObject mistakeQuestionObject = mistakeItem != null ? mistakeItem.optJSONObject("question") : null;
                    // An id counts as wrong only if it is not already correct and its stored
                    // mistake copy parses to a question equal to the current one. For example, a
                    // question edited after its mistake was recorded no longer matches and is left
                    // out. A copy that fails to parse also counts as a mismatch.
                    if (!correctIds.contains(id) && mistakeQuestionObject != null) {
                        boolean matches;
                        try {
                            matches = Dialogs.parseQuestion(mistakeQuestionObject).equals(question);
                        } catch (Throwable e) {
                            matches = false;
                        }
                        if (!matches) {
                            id = null;
                        }
                    } else {
                        id = null;
                    }
                    if (id != null) {
                        wrongIds.add(id);
                    }
                }
                // The list is rebuilt from scratch, so ids that are no longer wrong are dropped
                // rather than kept over.
                state.put("wrongQuestionIds", new JSONArray(wrongIds));
                JSONObject storedState = state;
                JSONArray reviewQueue = storedState.optJSONArray("reviewQueue");
                if (reviewQueue == null) {
                    reviewQueue = new JSONArray();
                }
                int queueLength = reviewQueue.length();
                ArrayList queueIds = new ArrayList<>(queueLength);
                for (int index = 0; index < queueLength; index++) {
                    queueIds.add(reviewQueue.getString(index));
                }
                if (!queueIds.isEmpty()) {
                    JSONObject pendingObject = storedState.optJSONObject("pending");
                    String pendingId;
                    if (pendingObject != null) {
                        // Only a pending question taken from the review queue is treated as in
                        // progress. Its id is skipped below so it is not added to the bank a
                        // second time.
                        if (!Objects.equals(pendingObject.optString("source"), "review")) {
                            pendingObject = null;
                        }
                        pendingId = pendingObject != null ? pendingObject.optString("id") : null;
                    } else {
                        pendingId = null;
                    }
                    // This is the same array object held in state, so the put calls below append
                    // to the live bank directly.
                    JSONArray storedQuestions = storedState.getJSONArray("questions");
                    JSONObject mistakeMap = storedState.optJSONObject("mistakes");
                    if (mistakeMap == null) {
                        mistakeMap = new JSONObject();
                    }
                    int size = queueIds.size();
                    int index = 0;
                    while (index < size) {
                        String queueId = (String) queueIds.get(index);
                        index++;
                        if (!Objects.equals(queueId, pendingId)) {
                            JSONObject mistakeItem = mistakeMap.optJSONObject(queueId);
                            if (mistakeItem != null) {
                                JSONObject mistakeQuestionObject = mistakeItem.optJSONObject("question");
                                if (mistakeQuestionObject != null) {
                                    QuizQuestion mistakeQuestion = Dialogs.parseQuestion(mistakeQuestionObject);
                                    String uuidString = UUID.randomUUID().toString();
                                    // Each queued mistake becomes a new question with a fresh
                                    // random UUID id, and the queue id is passed to copyWith as
                                    // well. Ids with no stored mistake question are silently
                                    // dropped.
                                    storedQuestions.put(QuizQuestion.copyWith(mistakeQuestion, uuidString, queueId, 894).toJson());
                                }
                            }
                        }
                    }
                    // The queue key is removed only when it had entries. An empty queue stays,
                    // which consumePending tolerates.
                    storedState.remove("reviewQueue");
                }
                // Set even when nothing was converted, so this migration never runs twice.
                state.put("sequentialBank", true);
            }

            // Migration to dated mistakes. The active bank day becomes today, and every existing
            // mistake is filed under the local date of its lastWrongAt time.
            boolean activeBankDay = state.has("activeBankDay");
            if (!activeBankDay) {
                state.put("activeBankDay", getCurrentDate().toString());
                JSONObject dated = new JSONObject();
                JSONObject safeMistakes = state.optJSONObject("mistakes");
                if (safeMistakes == null) {
                    safeMistakes = new JSONObject();
                }
                Iterator<String> keys = safeMistakes.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject item = safeMistakes.getJSONObject(key);
                    // Missing lastWrongAt reads as 0, so such mistakes land on the local date of
                    // epoch 0 in the default zone.
                    String date = Instant.ofEpochMilli(item.optLong("lastWrongAt")).atZone(ZoneId.systemDefault())
                            .toLocalDate().toString();
                    JSONObject dateObject = dated.optJSONObject(date);
                    if (dateObject == null) {
                        dateObject = new JSONObject();
                        dated.put(date, dateObject);
                    }
                    JSONObject mistakes = dateObject.optJSONObject("mistakes");
                    if (mistakes == null) {
                        mistakes = new JSONObject();
                        dateObject.put("mistakes", mistakes);
                    }
                    String snapshot = item.toString();
                    // Round-tripping through text makes an independent copy, so later edits to
                    // either map do not affect the other.
                    mistakes.put(key, new JSONObject(snapshot));
                }
                state.put("datedMistakes", dated);
            }

            // Migration to the bank-level auto-review flag. The source profile is the manual quick
            // profile only when another mode is current and that profile carries the setting.
            // Otherwise the top-level state is used.
            boolean autoReviewMistakes = state.has("bankAutoReviewMistakes");
            if (!autoReviewMistakes) {
                JSONObject quickProfiles = state.optJSONObject("quickProfiles");
                JSONObject profile = quickProfiles != null ? quickProfiles.optJSONObject("manual") : null;
                if (Objects.equals(getQuickModeOrManual(), "manual") || profile == null || !profile.has("autoReviewMistakes")) {
                    profile = state;
                }
                state.put("bankAutoReviewMistakes", profile.optBoolean("autoReviewMistakes"));
                int allowedMistakes = profile.optInt("allowedMistakes");
                JSONObject retries = state.optJSONObject("autoReviewRetries");
                if (retries != null) {
                    Iterator<String> keys = retries.keys();
                    while (keys.hasNext()) {
                        String id = keys.next();
                        // Retry counts above the allowed number are marked with -1. For example,
                        // with allowedMistakes 2, a count of 3 becomes -1 and a count of 2 stays.
                        if (retries.optLong(id) > allowedMistakes) {
                            retries.put(id, -1L);
                        }
                    }
                }
                state.remove("autoReviewMistakes");
            }

            // Migration that links an original question to its single review copy. The link is
            // made only when the original is unanswered correctly, its retry count is -1, exactly
            // one bank question names it as origin, and that copy equals the original re-issued
            // under the copy's id.
            boolean autoReviewLinks = state.has("autoReviewLinks");
            if (!autoReviewLinks) {
                JSONArray questions = state.getJSONArray("questions");
                int questionCount = questions.length();
                ArrayList allQuestionList = new ArrayList<>(questionCount);
                for (int index = 0; index < questionCount; index++) {
                    allQuestionList.add(Dialogs.parseQuestion(questions.getJSONObject(index)));
                }
                ArrayList linkedQuestions = new ArrayList<>();
                int size = allQuestionList.size();
                int index = 0;
                while (index < size) {
                    Object next = allQuestionList.get(index);
                    index++;
                    // Questions for which y1.i_2.q0 accepts the originMistakeId are left out of
                    // the grouping.
                    if (!y1.i_2.q0(((QuizQuestion) next).originMistakeId)) {
                        linkedQuestions.add(next);
                    }
                }
                LinkedHashMap linkedByOrigin = new LinkedHashMap<>();
                int linkedSize = linkedQuestions.size();
                int linkedIndex = 0;
                while (linkedIndex < linkedSize) {
                    Object next = linkedQuestions.get(linkedIndex);
                    linkedIndex++;
                    String originId = ((QuizQuestion) next).originMistakeId;
                    Object pairList = linkedByOrigin.get(originId);
                    if (pairList == null) {
                        pairList = new ArrayList<>();
                        linkedByOrigin.put(originId, pairList);
                    }
                    ((List) pairList).add(next);
                }
                Set correctIds = GateHelpers.stringSet("correctQuestionIds", state);
                JSONObject retries = state.optJSONObject("autoReviewRetries");
                JSONObject newLinks = new JSONObject();
                int allSize = allQuestionList.size();
                int allIndex = 0;
                while (allIndex < allSize) {
                    QuizQuestion originalQuestion = (QuizQuestion) allQuestionList.get(allIndex);
                    allIndex++;
                    String id = originalQuestion.id;
                    if (!correctIds.contains(id) && (retries != null && retries.optLong(id) == -1L)) {
                        List pairs = (List) linkedByOrigin.get(id);
                        if (pairs != null) {
                            // When two or more copies point at the same original, the result is
                            // ambiguous and no link is made.
                            QuizQuestion linkedQuestion = (QuizQuestion) (pairs.size() == 1 ? pairs.get(0) : null);
                            if (linkedQuestion != null) {
                                String linkedId = linkedQuestion.id;
                                if (QuizQuestion.copyWith(originalQuestion, linkedId, originalQuestion.id, 894).equals(linkedQuestion)) {
                                    newLinks.put(id, linkedId);
                                }
                            }
                        }
                    }
                }
                Iterator idsToRemove = x1.k_2.r0(x1.k_2.n0(d1.c_2.f("keys(...)", newLinks),
                        new monitor.DispatchFunction(1, newLinks, JSONObject.class, "getString",
                                "getString(Ljava/lang/String;)Ljava/lang/String;", 0, 0, 21))).iterator();
                while (idsToRemove.hasNext()) {
                    newLinks.remove((String) idsToRemove.next());
                }
                state.put("autoReviewLinks", newLinks);
                JSONObject pendingObject = state.optJSONObject("pending");
                String pendingId = pendingObject != null ? pendingObject.optString("id") : null;
                // If the current pending question is now linked to a copy, it is dropped and the
                // next question is chosen, so the original is not asked alongside its copy. A null
                // id is replaced by an empty string so has() receives a String.
                if (newLinks.has(pendingId == null ? "" : pendingId)) {
                    skipPendingAndAdvance(state);
                }
            }

            WeekSchedule weekSchedule;
            // Migration from weeklySchedule to manualRules. A missing schedule maps to EMPTY and
            // one that fails to parse maps to FALLBACK; in neither case does it stop the load.
            if (!state.has("weeklySchedule")) {
                weekSchedule = WeekSchedule.EMPTY;
            } else {
                try {
                    weekSchedule = Dialogs.parseWeekSchedule(state.getJSONArray("weeklySchedule"));
                } catch (Throwable e) {
                    weekSchedule = WeekSchedule.FALLBACK;
                }
            }
            boolean manualRules = state.has("manualRules");
            if (!manualRules) {
                state.put("manualRules", LorreVelHelper.parseWeekSchedule(null, weekSchedule).toJson());
            }
            // A file in the current format that loaded cleanly is not rewritten. A save happens
            // only for a new file, a repair or a migration that ran.
            if (!gateFile.exists() || repairedOnLoad || usageBaseMissing || !sequentialBank || !activeBankDay
                    || !autoReviewMistakes || !autoReviewLinks || !manualRules) {
                writeStateFile(state);
            }

            File[] fileArray = dataDir.listFiles(new DamagedBackupFilter());
            // listFiles returns null on an I/O error or when the path is not a directory. That is
            // treated the same as an empty directory.
            if (fileArray == null) {
                fileArray = new File[0];
            }
            hasUsageFiles = fileArray.length != 0;
            Set referencedIds;
            try {
                ArrayList ids = new ArrayList<>();
                for (File file : fileArray) {
                    d1.p_2.b0(LorreVelHelper.Companion.findImageIds(n1.j_2.o0(file, Charsets.UTF_8)), ids);
                }
                referencedIds = d1.k_2.E0(ids);
            } catch (Throwable error) {
                referencedIds = null;
            }
            pendingIds = referencedIds;
            if (pendingIds != null) {
                try {
                    // Sweeps the answer store, keeping the image ids from the bank together with
                    // pendingIds. A failure here is handed off and does not stop construction.
                    ImageCache.sweep$default(questionImages, d1.b0_2.b0(collectQuestionIds(), pendingIds), null, 2);
                } catch (Throwable error) {
                    androidx.lifecycle.o0_2.n(new Object[0]);
                }
            }
        } catch (Throwable error) {
            // Checked exceptions from file and JSON work leave the constructor unwrapped, through
            // the generic cast in sneakyThrow.
            throw sneakyThrow(error);
        }
    }

    /**
     * True only when the retry map has this id with the value 0. A missing map or key means there
     * is no limit, so the answer is false.
     */
    public static boolean isBankRetryExhausted(String id, JSONObject state) throws JSONException {
        Integer remaining = getRetryRemaining(id, state);
        return remaining != null && remaining.intValue() == 0;
    }

    /**
     * Returns null when the map or the key is absent. getInt throws JSONException when the stored
     * value is not a number.
     */
    public static Integer getRetryRemaining(String id, JSONObject state) throws JSONException {
        JSONObject remaining = state.optJSONObject("newQuestionRetryRemaining");
        if (remaining != null) {
            if (!remaining.has(id)) {
                remaining = null;
            }
            if (remaining != null) {
                return remaining.getInt(id);
            }
        }
        return null;
    }

    /**
     * Scans the bank in order and returns the first index that is not correct, not linked to a
     * review copy and not out of retries. When trackReanswer is set, it must also be under its
     * re-answer limit and, if completion is allowed, not timed out. Returns the bank length when
     * nothing qualifies. For example, with three questions where index 0 is correct and index 1 is
     * linked, the result is 2; if index 2 is correct too, the result is 3.
     */
    public static int firstUnansweredIndex(JSONObject gateState, boolean trackReanswer) throws JSONException {
        JSONArray questions = gateState.getJSONArray("questions");
        Set correctIds = GateHelpers.stringSet("correctQuestionIds", gateState);
        Set exhaustedIds = trackReanswer && isCompletionAllowed(gateState)
                ? GateHelpers.stringSet("timedExhaustedIds", gateState) : Collections.emptySet();
        JSONObject autoReviewLinks = autoReviewLinksOf(gateState);
        int index;
        for (index = 0; index < questions.length(); index++) {
            String questionId = questions.getJSONObject(index).getString("id");
            if (!correctIds.contains(questionId) && !exhaustedIds.contains(questionId) && !autoReviewLinks.has(questionId)) {
                if (!isBankRetryExhausted(questionId, gateState)
                        && (!trackReanswer || !isReanswerLimitReached(questionId, gateState))) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * A missing quickMode counts as manual. Play always allows completion, manual follows its own
     * flag, and earn or study never allow it.
     */
    public static boolean isCompletionAllowed(JSONObject state) {
        String quickMode = state.optString("quickMode", "manual");
        if (Objects.equals(quickMode, "play")) {
            return true;
        }
        if (Objects.equals(quickMode, "manual")) {
            return state.optBoolean("manualCompletion");
        }
        return false;
    }

    /**
     * With create false, a missing level comes back as a new empty object that is not attached to
     * state, so writes to it are lost. With create true, both levels are attached, so the caller's
     * writes persist.
     */
    public static JSONObject getDatedMistakes(LocalDate day, JSONObject state, boolean create) throws JSONException {
        JSONObject rootObject = state.optJSONObject("datedMistakes");
        if (rootObject == null) {
            rootObject = new JSONObject();
            if (create) {
                state.put("datedMistakes", rootObject);
            }
        }
        JSONObject dayObject = rootObject.optJSONObject(day.toString());
        if (dayObject == null) {
            dayObject = new JSONObject();
            if (create) {
                rootObject.put(day.toString(), dayObject);
            }
        }
        return dayObject;
    }

    public static Set getDeferredIds(LorreVel lorreVel) {
        JSONObject state = lorreVel.state;
        return GateHelpers.stringSet("deferredQuestionIds", state);
    }

    /**
     * Returns the catalog id only when content exists and the id is non-empty. Every other case
     * gives null, which callers use to skip the question.
     */
    public static String catalogIdOf(JSONObject question) {
        JSONObject contentObject = question.optJSONObject("content");
        if (contentObject != null) {
            String catalogId = contentObject.optString("catalogId");
            if (catalogId != null && catalogId.length() > 0) {
                return catalogId;
            }
        }
        return null;
    }

    /**
     * Bit 4 of mask drops previousBank and bit 8 drops origin. The update is rejected for a day in
     * the past, for a question whose image is missing, or for an interval outside -1 to 720. Only
     * then does ReviewSyncTask apply it, after which unreferenced study images are swept and
     * stateQueue is called.
     */
    public static void applyBankUpdate(LorreVel lorreVel, JSONObject state, LocalDate day, JSONObject previousBank,
                                       kotlin.jvm.functions.Function1 origin, int mask) throws JSONException {
        JSONObject expectedBank = (mask & 4) != 0 ? null : previousBank;
        kotlin.jvm.functions.Function1 editOrigin = (mask & 8) != 0 ? null : origin;
        if (!lorreVel.isDayWithinRange(day)) {
            throw new IllegalArgumentException("\u8fc7\u53bb\u65e5\u671f\u53ea\u53ef\u67e5\u770b");
        }
        JSONArray updatedBank = state.getJSONArray("questions");
        // Strict validation applies only when an edit origin is present, which means a mask with
        // bit 8 set validates leniently.
        LorreVelHelper.validateQuestions(updatedBank, editOrigin != null);
        int bankSize = updatedBank.length();
        for (int index = 0; index < bankSize; index++) {
            JSONObject questionObject = updatedBank.getJSONObject(index);
            LinkedHashSet imageIds = Dialogs.parseQuestion(questionObject).getAnswerKeys();
            ImageCache imageStore = lorreVel.questionImages;
            if (!imageIds.isEmpty()) {
                Iterator iterator = imageIds.iterator();
                while (iterator.hasNext()) {
                    if (!imageStore.hasImage((String) iterator.next())) {
                        // The message reports the question's 1-based position, so index 0 is
                        // reported as question 1.
                        throw new IllegalArgumentException("\u7b2c " + (index + 1)
                                + " \u9898\u914d\u56fe\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u8be5\u9898\u914d\u56fe\u540e\u4fdd\u5b58");
                    }
                }
            }
        }
        Integer interval;
        // opt screens out a missing key or JSON null. getInt then throws on any value that is not
        // numeric.
        if (state.opt("interval") != null) {
            interval = state.getInt("interval");
        } else {
            interval = null;
        }
        if (interval != null) {
            int intervalValue = interval;
            // The accepted interval range is -1 to 720 inclusive. For example, 720 passes and 721
            // is rejected.
            if (-1 > intervalValue || intervalValue >= 721) {
                throw new IllegalArgumentException("\u7b54\u9898\u95f4\u9694\u65f6\u95f4\u65e0\u6548");
            }
        }
        lorreVel.updateState(new ReviewSyncTask(day, lorreVel, expectedBank, updatedBank, editOrigin, interval));
        lorreVel.syncStudyAnswers(null);
        lorreVel.stateQueue.tryEmit(kotlin.Unit.INSTANCE);
    }

    /**
     * Stores a baseline for one day under privateBankSync.days. It combines the revision from
     * revisionedQuestions, a summary per bank question, the question summaries and the bank's own
     * revision. It throws unchecked if privateBankSync or its days object is missing.
     */
    public static final void recordPrivateBankBaseline(LocalDate day, LorreVel lorreVel,
                                                       RevisionedQuestions revisionedQuestions, JSONObject state) {
        try {
            JSONObject bank;
            // The active day's bank is the top level of state itself. Other days come from
            // datedBanks, and an unknown day uses an empty object.
            if (day.equals(lorreVel.getActiveBankDay())) {
                bank = state;
            } else {
                JSONObject datedBanks = state.optJSONObject("datedBanks");
                if (datedBanks == null || (bank = datedBanks.optJSONObject(day.toString())) == null) {
                    bank = new JSONObject();
                }
            }
            long revision = revisionedQuestions.revision;
            ArrayList rows = Dialogs.standaloneQuestions(Dialogs.arrayOrEmpty(bank, "questions"));
            int initialCapacity = d1.y.b0(rows.size());
            // The map capacity never drops below 16, whatever d1.y.b0 returns for small banks.
            int capacity = initialCapacity < 16 ? 16 : initialCapacity;
            Map summaries = new LinkedHashMap<>(capacity);
            int size = rows.size();
            int index = 0;
            while (index < size) {
                PrivateBankRow row = (PrivateBankRow) rows.get(index);
                index++;
                // Rows are keyed by question id. If two rows share an id, the later one overwrites
                // the earlier.
                summaries.put(row.question.id, row.toSummary());
            }
            LinkedHashMap questionSummaries = revisionedQuestions.questionSummaries();
            long bankRevision = bank.optLong("revision");
            PrivateBankBaseline baseline = new PrivateBankBaseline(revision, summaries, questionSummaries, bankRevision);
            JSONObject daysObject = state.getJSONObject("privateBankSync").getJSONObject("days");
            daysObject.put(day.toString(), baseline.toJson());
            String todayText = lorreVel.getCurrentDate().toString();
            // Drop baselines of days that are no longer relevant.
            Iterator keysToRemove = x1.k_2.r0(kotlin.sequences.SequencesKt.filter(d1.c_2.f("keys(...)", daysObject), new monitor.PackageFilter(3, todayText))).iterator();
            while (keysToRemove.hasNext()) {
                daysObject.remove((String) keysToRemove.next());
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Only manual mode applies per-weekday overrides from manualRules, layered over the base
     * settings. Every other mode returns the base settings unchanged.
     */
    public static GateSettings settingsFor(JSONObject state, LocalDate day) {
        GateSettings baseSettings = GateHelpers.settingsOf(state);
        if (Objects.equals(state.optString("quickMode", "manual"), "manual")) {
            return LorreVelHelper.parseWeekSchedule(state.optJSONObject("manualRules"), WeekSchedule.EMPTY)
                    .settingsFor(baseSettings, day.getDayOfWeek());
        }
        return baseSettings;
    }

    /**
     * 按请求调整本地日额度，并保证总额不会被调成负数。
     */
    public static long applyQuotaAdjustment(JSONObject state, int defaultMinutes, int addMinutes) {
        try {
            long granted = 0L;
            // A default of 0 changes nothing and returns 0. A default of -1 is acted on only in
            // earn mode, where it counts as a base of 0 minutes.
            if (defaultMinutes != 0 && (defaultMinutes != -1 || Objects.equals(state.optString("quickMode"), "earn"))) {
                long defaultMillis = (defaultMinutes < 0 ? 0 : defaultMinutes) * 60000L;
                long currentTotal = state.optLong("quotaAdjustment") + defaultMillis;
                if (currentTotal < 0L) {
                    currentTotal = 0L;
                }
                // Example: default 30 minutes, stored adjustment -600000 and 10 minutes added. The
                // base is 1800000, the current total is 1200000 and the requested total is
                // 1800000. The stored adjustment becomes 0 and 600000 is returned. A negative
                // request clamps to 0 instead, so the returned amount is negative.
                long requestedTotal = addMinutes * 60000L + currentTotal;
                if (requestedTotal >= 0L) {
                    granted = 576460752303423487L;
                    if (requestedTotal <= 576460752303423487L) {
                        granted = requestedTotal;
                    }
                }
                // The stored value is kept relative to the default, so that a later change to the
                // default shifts the total with it.
                state.put("quotaAdjustment", granted - defaultMillis);
                granted -= currentTotal;
            }
            return granted;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A review-sourced pending question is removed from reviewQueue, and the queue is written back
     * even if it is now empty. A bank-sourced one moves the cursor past itself, but only if the
     * bank revision has not changed since it was taken.
     */
    public static void consumePending(JSONObject state) throws JSONException {
        JSONObject pendingObject = state.optJSONObject("pending");
        if (pendingObject != null) {
            if (Objects.equals(pendingObject.optString("source"), "review")) {
                String pendingId = pendingObject.getString("id");
                JSONArray queue = state.optJSONArray("reviewQueue");
                if (queue == null) {
                    queue = new JSONArray();
                }
                int length = queue.length();
                ArrayList queueIds = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                    queueIds.add(queue.getString(index));
                }
                ArrayList remaining = new ArrayList<>();
                int size = queueIds.size();
                int index = 0;
                while (index < size) {
                    Object next = queueIds.get(index);
                    index++;
                    if (!Objects.equals((String) next, pendingId)) {
                        remaining.add(next);
                    }
                }
                state.put("reviewQueue", new JSONArray(remaining));
                return;
            }
            if (pendingObject.getLong("bankRevision") == state.getLong("revision")) {
                int nextIndex = pendingObject.getInt("bankIndex") + 1;
                int bankSize = state.getJSONArray("questions").length();
                // The cursor never goes past the bank size. For example, bankIndex 4 in a
                // five-question bank gives cursor 5.
                state.put("cursor", nextIndex > bankSize ? bankSize : nextIndex);
            }
        }
    }

    /**
     * Returns null when there is no count map or the id is absent, so callers can tell "never
     * re-answered" apart from a count of 0.
     */
    public static Integer getReanswerCount(String questionId, JSONObject state) {
        JSONObject counts = state.optJSONObject("bankReanswerCounts");
        if (counts != null) {
            if (!counts.has(questionId)) {
                counts = null;
            }
            if (counts != null) {
                return counts.optInt(questionId);
            }
        }
        return null;
    }

    /**
     * The scope is stored as two booleans. The enum allows at most one of them to be true; CHECKED
     * leaves both false.
     */
    public static void writePackageSelection(JSONObject state, AppManagementSelection selection) throws JSONException {
        JSONObject updated = state.put("packages", new JSONArray(d1.k_2.u0(selection.monitored)))
                .put("freePackages", new JSONArray(d1.k_2.u0(selection.free)));
        SelectionMode scope = selection.mode;
        updated.put("allApps", scope == SelectionMode.MONITOR_ALL).put("freeAllApps", scope == SelectionMode.FREE_ALL)
                .put("excludedApps", new JSONArray(d1.k_2.u0(selection.monitorExclusions)));
    }

    /**
     * An absent count is taken as -1. The limit is the value i0.k_2.s derives from
     * bankReanswerLimit (default 1) and the bounds 1 and 3, which is the same figure
     * getReanswerLimit returns.
     */
    public static boolean isReanswerLimitReached(String id, JSONObject state) {
        Integer reanswerCount = getReanswerCount(id, state);
        return (reanswerCount != null ? reanswerCount.intValue() : -1)
                >= i0.k_2.s(state.optInt("bankReanswerLimit", 1), 1, 3);
    }

    public static void putDatedBank(JSONObject state, LocalDate day, JSONArray questions, long revision)
            throws JSONException {
        JSONObject datedObject = state.optJSONObject("datedBanks");
        if (datedObject == null) {
            datedObject = new JSONObject();
            state.put("datedBanks", datedObject);
        }
        // Replaces the whole entry for that day, including any progress fields the old entry held.
        datedObject.put(day.toString(), new JSONObject().put("questions", questions).put("revision", revision));
    }

    /**
     * Labels every id that has a re-answer count. Being correct takes precedence, then reaching
     * the limit ("exhausted"); anything else is "waiting". Ids without a count are not listed.
     */
    public static JSONObject getReanswerStates(JSONObject gateState) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject countsObject = gateState.optJSONObject("bankReanswerCounts");
        if (countsObject != null) {
            Set correctIds = GateHelpers.stringSet("correctQuestionIds", gateState);
            Iterator<String> iterator = countsObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String answerState;
                if (correctIds.contains(key)) {
                    answerState = "correct";
                } else {
                    answerState = isReanswerLimitReached(key, gateState) ? "exhausted" : "waiting";
                }
                result.put(key, answerState);
            }
        }
        return result;
    }

    public static void recordAnswerHistory(LocalDate day, JSONObject state, boolean correct) throws JSONException {
        JSONObject historyObject = state.optJSONObject("answerHistory");
        if (historyObject == null) {
            historyObject = new JSONObject();
        }
        String dayText = day.toString();
        JSONObject dayObject = historyObject.optJSONObject(dayText);
        if (dayObject == null) {
            dayObject = new JSONObject();
        }
        String key;
        if (correct) {
            key = "correct";
        } else {
            key = "wrong";
        }
        long newCount = dayObject.optLong(key) + 1L;
        // Counts saturate at Integer.MAX_VALUE instead of growing past the int range that optInt
        // readers expect.
        dayObject.put(key, newCount > 2147483647L ? 2147483647L : newCount);
        historyObject.put(dayText, dayObject);
        Iterator<String> dateKeys = historyObject.keys();
        kotlin.sequences.Sequence dateKeySequence = x1.k_2.m0(dateKeys);
        // Only the most recent 14 days are kept.
        Iterator oldKeys = d1.k_2.h0(x1.k_2.r0(kotlin.sequences.SequencesKt.sorted(dateKeySequence)), 14).iterator();
        while (oldKeys.hasNext()) {
            historyObject.remove((String) oldKeys.next());
        }
        state.put("answerHistory", historyObject);
    }

    public static final void applyReceipt(LorreVel lorreVel, JSONObject state, String result) {
        lorreVel.updateState(new ReceiptStep(state, result, 0));
    }

    /**
     * Mask bit 8 drops manualRuleInput, bit 0x10 clears keepUsage and bit 0x20 clears
     * resetProgress. For example, 32 keeps the rules with keepUsage on, 48 keeps the rules with
     * keepUsage off, and 56 drops the rules with keepUsage off. All three leave resetProgress off.
     */
    public static void applyMode(LorreVel lorreVel, String modeText, GateSettings modeSettings, UsageSnapshot usage,
                                 ManualRules manualRuleInput, int mask) {
        ManualRules ruleInput = (mask & 8) != 0 ? null : manualRuleInput;
        boolean keepUsage = (mask & 0x10) == 0;
        boolean resetProgress = (mask & 0x20) == 0;
        if (!Arrays.asList(new String[]{"manual", "play", "earn", "study"}).contains(modeText)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        modeSettings.validate();
        lorreVel.refreshDay();
        LocalDate currentDay = lorreVel.getCurrentDate();
        JSONObject state = lorreVel.state;
        // The old effective settings and mode are captured before the update, so the check after
        // it can tell whether the attempt snapshot went stale.
        GateSettings effectiveSettings = settingsFor(state, currentDay);
        String currentMode = lorreVel.getQuickModeOrManual();
        lorreVel.updateState(new QuizProfileUpdater(lorreVel, usage, currentMode, modeText, modeSettings, resetProgress,
                ruleInput, keepUsage, currentDay, effectiveSettings));
        if (lorreVel.pendingAttempt != null && (!Objects.equals(modeText, currentMode)
                || !settingsFor(lorreVel.state, currentDay).equals(effectiveSettings))) {
            lorreVel.pendingAttempt = null;
        }
    }

    /**
     * The id must match and the whole parsed question must be equal, so an edited question with
     * the same id does not count as contained.
     */
    public static boolean containsQuestion(JSONObject gateState, QuizQuestion question) throws JSONException {
        JSONArray questions = gateState.getJSONArray("questions");
        int length = questions.length();
        for (int index = 0; index < length; index++) {
            JSONObject questionObject = questions.getJSONObject(index);
            if (Objects.equals(questionObject.getString("id"), question.id)
                    && Dialogs.parseQuestion(questionObject).equals(question)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a catalog id to remainingIds only when the question has one, has no topic of its own
     * and has no hint stored yet. This gathers the ids that still need a topic looked up.
     */
    public static final void collectCatalogTopic(JSONObject catalogTopicHints, LinkedHashSet remainingIds,
                                                 JSONObject question) {
        JSONObject contentObject = question.optJSONObject("content");
        if (contentObject != null) {
            String catalogId = contentObject.optString("catalogId");
            if (catalogId.length() > 0) {
                String catalogTopic = contentObject.optString("catalogTopic");
                if (catalogTopic.length() == 0 && (catalogTopicHints == null || !catalogTopicHints.has(catalogId))) {
                    remainingIds.add(catalogId);
                }
            }
        }
    }

    /**
     * True when a review question that is not linked exists, or when the bank still has an index
     * that firstUnansweredIndex accepts.
     */
    public static boolean hasRemainingQuestions(JSONObject gateState, boolean trackReanswer) {
        try {
            return GateHelpers.firstReviewQuestion(gateState, new monitor.DispatchFunction(1, autoReviewLinksOf(gateState),
                    JSONObject.class, "has", "has(Ljava/lang/String;)Z", 0, 0, 20)) != null
                    || firstUnansweredIndex(gateState, trackReanswer) < gateState.getJSONArray("questions").length();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static final void collectMistakeTopics(JSONObject catalogTopicHints, LinkedHashSet remainingIds,
                                                  JSONObject holder) throws JSONException {
        JSONObject mistakeMap = holder.optJSONObject("mistakes");
        if (mistakeMap != null) {
            Iterator<String> iterator = mistakeMap.keys();
            while (iterator.hasNext()) {
                JSONObject question = mistakeMap.getJSONObject(iterator.next()).optJSONObject("question");
                if (question != null) {
                    collectCatalogTopic(catalogTopicHints, remainingIds, question);
                }
            }
        }
    }

    public static ManualRules manualRulesOf(LorreVel lorreVel) {
        JSONObject state = lorreVel.state;
        return LorreVelHelper.parseWeekSchedule(state.optJSONObject("manualRules"), WeekSchedule.EMPTY);
    }

    /**
     * Bumping roundRevision makes any outstanding AnswerAttempt fail isAttemptCurrent. The
     * accepted round choice survives only while a merged quiz is active.
     */
    public static void resetRound(JSONObject state, long resumeSince) throws JSONException {
        state.put("roundRevision", state.optLong("roundRevision") + 1L);
        state.put("resumeSince", resumeSince).put("carriedMillis", 0).put("cooldownUntil", 0).put("roundCorrect", 0)
                .put("roundMistakes", 0).remove("pending");
        state.remove("roundWrongCompleted");
        if (!state.optBoolean("mergedQuizActive")) {
            state.remove("acceptedRoundChoice");
        }
    }

    public static void resetRoundNow(LorreVel lorreVel, JSONObject state) throws JSONException {
        long now = ((Number) lorreVel.clock.invoke()).longValue();
        resetRound(state, now);
    }

    /**
     * Writes to state only when the id is present. The rebuilt array keeps the set's iteration
     * order.
     */
    public static void removeDeferredId(LorreVel lorreVel, JSONObject state, String removeId) throws JSONException {
        Set deferredIds = GateHelpers.stringSet("deferredQuestionIds", state);
        if (deferredIds.contains(removeId)) {
            ArrayList updatedIds = new ArrayList<>();
            for (String id : (Set<String>) deferredIds) {
                if (Objects.equals(id, removeId)) {
                    id = null;
                }
                if (id != null) {
                    updatedIds.add(id);
                }
            }
            state.put("deferredQuestionIds", new JSONArray(updatedIds));
        }
    }

    /**
     * Maps each question id to its originMistakeId as optString returns it. A question without an
     * id makes getString throw.
     */
    public static LinkedHashMap originMistakeIdMap(JSONObject state) throws JSONException {
        JSONArray questions = state.optJSONArray("questions");
        if (questions == null) {
            questions = new JSONArray();
        }
        int length = questions.length();
        int initialCapacity = d1.y.b0(length);
        int capacity = initialCapacity < 16 ? 16 : initialCapacity;
        LinkedHashMap mapping = new LinkedHashMap<>(capacity);
        for (int index = 0; index < length; index++) {
            JSONObject questionObject = questions.getJSONObject(index);
            mapping.put(questionObject.getString("id"), questionObject.optString("originMistakeId"));
        }
        return mapping;
    }

    /**
     * A missing links object comes back as a detached empty object, so writes to it are not saved
     * to state.
     */
    public static JSONObject autoReviewLinksOf(JSONObject state) {
        JSONObject autoReviewLinks = state.optJSONObject("autoReviewLinks");
        return autoReviewLinks == null ? new JSONObject() : autoReviewLinks;
    }

    /**
     * When the gate is disabled or the overlay is paused, nothing is monitored. updateState
     * compares this set before and after each change to decide whether to close the current usage
     * sample.
     */
    public static Set monitoredPackages(JSONObject state) {
        if (state.optBoolean("enabled") && !state.optBoolean("quizOverlayPause")) {
            return d1.b0_2.a0(GateHelpers.stringSet("packages", state), GateHelpers.stringSet("freePackages", state));
        }
        return Collections.emptySet();
    }

    public final synchronized boolean isQuizActive() {
        return isEnabled() && currentSettings().allowEarlyAnswers;
    }

    /**
     * A compare-and-set on the first-run phase: nothing changes unless the current phase equals
     * from. Moving to HOME_HINTS also needs a first-run mode to have been chosen.
     */
    public final synchronized boolean setFirstRunPhase(FirstRunPhase from, FirstRunPhase to) {
        if (getFirstRunPhase() != from) {
            return false;
        }
        if (to == FirstRunPhase.HOME_HINTS && getFirstRunMode() == null) {
            return false;
        }
        updateState(new d1.a_2(13, to));
        return true;
    }

    public final synchronized int getRoundCorrect() {
        return state.optInt("roundCorrect", 0);
    }

    /**
     * First rolls the bank forward to today, then accepts only days that are neither before today
     * nor before the active bank day.
     */
    public final synchronized boolean isDayWithinRange(LocalDate day) {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        return day.compareTo(currentDate) >= 0 && day.compareTo(getActiveBankDay()) >= 0;
    }

    public final synchronized int getRoundAnswered() {
        return getRoundCorrect() + state.optInt("roundWrongCompleted");
    }

    public final synchronized void clearAttempt(AnswerAttempt attempt) {
        if (pendingAttempt == attempt) {
            pendingAttempt = null;
        }
    }

    /**
     * Returns null when there is no interval (-1). The delay base counts only if quotaDay is
     * today. Example: interval 5, base 1000000, now 1200000 gives 300000 + 1000000 - 1200000 =
     * 100000; a negative result becomes 0.
     */
    public final synchronized Long remainingQuizDelay(long now) {
        GateSettings settings = currentSettings();
        Long delayBase = state.optLong("nextQuizDelay");
        boolean sameDay = Objects.equals(state.optString("quotaDay"), getCurrentDate().toString());
        if (!sameDay) {
            delayBase = null;
        }
        long base = delayBase != null ? delayBase.longValue() : 0L;
        int intervalMinutes = settings.interval;
        if (intervalMinutes == -1) {
            return null;
        }
        long remaining = intervalMinutes * 60000L + base - now;
        return remaining >= 0L ? remaining : 0L;
    }

    /**
     * Not synchronized itself, but it is called only from synchronized methods and from
     * updateState. Empty package sets and past days are ignored. A failure in history.record is
     * handed off, and lastUsageSample is still advanced afterwards.
     */
    public final void recordUsage(long now, Set packages) {
        if (!packages.isEmpty()) {
            LocalDate day = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
            if (!isDayPast(day)) {
                UsageAggregator history = usageHistory;
                if (history != null) {
                    // The sample covers the span from appUsageSince to now. If appUsageSince is
                    // missing, the span is empty because it starts at now.
                    long sampleBase = state.optLong("appUsageSince", now);
                    try {
                        ZoneId zoneId = ZoneId.systemDefault();
                        history.recordUsage(sampleBase, now, packages, zoneId);
                    } catch (Throwable error) {
                        androidx.lifecycle.o0_2.n(new Object[0]);
                    }
                    try {
                        UsageListener listener = this.usageListener;
                        if (listener != null) {
                            listener.onUsage(sampleBase, now, packages);
                        }
                    } catch (Throwable error) {
                        // Listener failures do not affect local tracking.
                    }
                    lastUsageSample = now;
                }
            }
        }
    }

    public final synchronized long getRoundRevision() {
        return state.optLong("roundRevision");
    }

    public final synchronized long getCarriedMillis() {
        return state.optLong("carriedMillis");
    }

    /**
     * True in manual mode when the current time lies in none of today's windows.
     */
    public final synchronized boolean isOutsideScheduledWindows() {
        boolean inWindow = false;
        if (isEnabled() && Objects.equals(getQuickModeOrManual(), "manual")) {
            ZonedDateTime now = Instant.ofEpochMilli(((Number) clock.invoke()).longValue()).atZone(ZoneId.systemDefault());
            ManualRules rules = manualRulesOf(this);
            DayOfWeek dayOfWeek = now.getDayOfWeek();
            List windows = rules.windowsFor(dayOfWeek);
            if (windows == null || !windows.isEmpty()) {
                Iterator iterator = windows.iterator();
                while (iterator.hasNext()) {
                    TimeWindow window = (TimeWindow) iterator.next();
                    LocalTime time = now.toLocalTime();
                    int windowStart = window.start;
                    int windowEnd = window.end;
                    // Minute of day, for example 13:45 gives 825. Windows are start-inclusive and
                    // end-exclusive, so [480, 1020) contains 825.
                    int minuteOfDay = time.getMinute() + time.getHour() * 60;
                    if (windowStart <= minuteOfDay && minuteOfDay < windowEnd) {
                        inWindow = true;
                        break;
                    }
                }
            }
            return !inWindow;
        }
        return false;
    }

    /**
     * Skips sampling when the last sample was under 20 seconds ago. A negative elapsed time, after
     * the clock moves back, does not skip.
     */
    public final synchronized void refreshUsage(boolean force) {
        if (usageHistory == null) {
            return;
        }
        long now = ((Number) clock.invoke()).longValue();
        Long lastSample = this.lastUsageSample;
        if (!force && lastSample != null) {
            long elapsed = now - lastSample;
            if (0L <= elapsed && elapsed < 20000L) {
                return;
            }
        }
        recordUsage(now, monitoredPackages(state));
    }

    /**
     * For the dated bank days plus the active day, lists the catalog ids of each day's questions.
     * Days with none are left out. The active day reads the top-level state, while other days with
     * no bank entry are skipped.
     */
    public final synchronized JSONObject catalogIdsByDay() throws JSONException {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        JSONObject dated = state.optJSONObject("datedBanks");
        String activeDayText = getActiveBankDay().toString();
        JSONObject result = new JSONObject();
        Iterator<String> keys;
        kotlin.sequences.Sequence dayKeys;
        if (dated != null && (keys = dated.keys()) != null) {
            dayKeys = x1.k_2.m0(keys);
        } else {
            dayKeys = null;
        }
        for (String dayText : (LinkedHashSet<String>) d1.b0_2.c0(x1.k_2.t0(dayKeys == null ? kotlin.sequences.SequencesKt.emptySequence() : dayKeys),
                activeDayText)) {
            JSONObject bank;
            if (Objects.equals(dayText, activeDayText)) {
                bank = state;
            } else {
                if (dated == null) {
                    continue;
                }
                bank = dated.optJSONObject(dayText);
                if (bank == null) {
                    continue;
                }
            }
            ArrayList questions = Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(bank, "questions"));
            ArrayList catalogIdList = new ArrayList<>();
            int size = questions.size();
            int index = 0;
            while (index < size) {
                JSONObject content = ((JSONObject) questions.get(index)).optJSONObject("content");
                index++;
                String catalogId;
                if (content == null || (catalogId = content.optString("catalogId")) == null || catalogId.length() <= 0) {
                    catalogId = null;
                }
                if (catalogId != null) {
                    catalogIdList.add(catalogId);
                }
            }
            Collection dayIds = d1.k_2.f0(catalogIdList);
            if (!dayIds.isEmpty()) {
                result.put(dayText, new JSONArray(dayIds));
            }
        }
        return result;
    }

    public final synchronized Set getAllPackages() {
        return d1.b0_2.a0(getPackages(), getFreePackages());
    }

    /**
     * The merged selection is reduced to the available packages, unless the available set is
     * empty. No write happens when both the selection and the packages list are unchanged.
     */
    public final synchronized void applyPackageSelection(AppManagementSelection initial, AppManagementSelection draft, Set available,
                                                         UsageSnapshot usage) {
        AppManagementSelection currentSelection = currentSelection();
        AppManagementSelection selection = currentSelection.merge(initial, draft);
        if (!available.isEmpty()) {
            selection = selection.resolve(available);
        }
        if (selection.equals(currentSelection) && Objects.equals(selection.monitored, getPackages())) {
            return;
        }
        refreshDay();
        updateState(new ExplanationExtractor(selection, currentSelection, this, usage));
    }

    /**
     * Returns the question's own topic if it has one, otherwise the stored hint for its catalog
     * id, otherwise an empty string.
     */
    public final synchronized String getCatalogTopicHint(QuizQuestion question) {
        QuestionContent content = question.content;
        if (content == null) {
            return "";
        }
        String topicName = content.catalogTopic;
        if (topicName.length() == 0) {
            JSONObject catalogTopicHints = state.optJSONObject("catalogTopicHints");
            String catalogHint = catalogTopicHints != null ? catalogTopicHints.optString(content.catalogId) : null;
            topicName = catalogHint == null ? "" : catalogHint;
        }
        return topicName;
    }

    /**
     * The pause counts down on the elapsed clock, and only within the same boot while that clock
     * has not gone backwards. A reboot or clock mismatch goes to ProfileUpdater and returns the
     * stored value unchanged.
     */
    public final synchronized long getParentPauseRemaining() {
        long pauseRemaining = state.optLong("parentPauseRemaining", 0L);
        if (pauseRemaining <= 0L) {
            return 0L;
        }
        long pauseElapsed = state.optLong("parentPauseElapsed", getElapsedClock());
        if (state.optInt("parentPauseBoot", getBootCount()) == getBootCount() && getElapsedClock() >= pauseElapsed) {
            long remaining = pauseRemaining - (getElapsedClock() - pauseElapsed);
            if (remaining < 0L) {
                remaining = 0L;
            }
            // Saves only when the pause is used up or at least 15 seconds have passed since the
            // stored value. For example, 60000 remaining with 10000 elapsed skips the write; 16000
            // elapsed triggers it.
            if (remaining == 0L || pauseRemaining - remaining >= 15000L) {
                updateState(new PauseStateWriter(remaining, this, 0));
            }
            return remaining;
        }
        updateState(new ProfileUpdater(this, 0));
        return pauseRemaining;
    }

    /**
     * Rejects the save if the form the user opened no longer matches the current rules. A null day
     * edits the default windows and keeps all day overrides. A named day gets an override built on
     * top of the manual settings.
     */
    public final synchronized void saveManualRules(DayOfWeek day, ManualRuleForm ruleForm, ManualRuleForm draft,
                                                   UsageSnapshot usage) {
        if (!windowRules(day).equals(ruleForm)) {
            throw new IllegalArgumentException("\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u4fdd\u5b58");
        }
        ManualRules weekSchedule = manualRulesOf(this);
        GateSettings baseSettings = day == null ? draft.settings : settingsForMode("manual");
        ManualRules updatedSchedule;
        if (day == null) {
            List windows = draft.windows;
            DayOfWeek firstDay = DayOfWeek.MONDAY;
            updatedSchedule = new ManualRules(WeekSchedule.EMPTY.withDay(firstDay, windows).windowsFor(firstDay),
                    (JSONObject) weekSchedule.dayOverrides);
        } else {
            updatedSchedule = weekSchedule.withDayOverride(day, baseSettings, ruleForm, draft);
        }
        // Mask 32 keeps the rebuilt rules and keepUsage, and turns off resetProgress.
        applyMode(this, "manual", baseSettings, usage, updatedSchedule, 32);
    }

    /**
     * Unlike getCatalogTopicHint, this returns an empty string when the question has its own
     * topic, so payloads add a hint only where one is missing.
     */
    public final String catalogTopicHintFor(JSONObject question) {
        JSONObject content = question.optJSONObject("content");
        if (content == null) {
            return "";
        }
        String catalogTopic = content.optString("catalogTopic");
        if (catalogTopic.length() > 0) {
            return "";
        }
        JSONObject catalogTopicHints = state.optJSONObject("catalogTopicHints");
        String mappedHint = catalogTopicHints != null ? catalogTopicHints.optString(content.optString("catalogId")) : null;
        if (mappedHint == null) {
            return "";
        }
        return mappedHint;
    }

    public final synchronized void pauseFor(int durationMinutes) {
        // Accepts 1 to 1440 minutes inclusive.
        if (1 > durationMinutes || durationMinutes >= 1441) {
            throw new IllegalArgumentException("\u505c\u7528\u65f6\u957f\u987b\u4e3a 1\u20131440 \u5206\u949f");
        }
        updateState(new DownloadOrJsonStep(durationMinutes, this, 1));
    }

    public final synchronized Set getPackages() {
        return GateHelpers.stringSet("packages", state);
    }

    /** The apps under quiz control, whose schedule and limits apply (AppUnlockLambda's name). */
    public final Set controlledPackages() {
        return getPackages();
    }

    /**
     * verifyPin records the attempt itself, so a wrong old PIN counts toward the lockout before
     * the exception is thrown.
     */
    public final void changePin(String oldPin, String newPin)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (!verifyPin(oldPin)) {
            String message = pinErrorMessage();
            throw new IllegalArgumentException(message);
        }
        setPin(newPin);
    }

    /**
     * Returns a snapshot only while the gate is enabled and today counts as past, which happens
     * when the clock has moved behind the active bank day or quotaDay.
     */
    public final synchronized UsageSnapshot getUsageSnapshot() {
        if (isEnabled()) {
            LocalDate currentDate = getCurrentDate();
            if (isDayPast(currentDate)) {
                return new UsageSnapshot(getCarriedMillis(), state.optLong("quotaFloor"));
            }
        }
        return null;
    }

    public final synchronized String getQuickMode() {
        String quickMode = state.optString("quickMode");
        return y1.i_2.q0(quickMode) ? null : quickMode;
    }

    /**
     * Does nothing and returns false when no PIN is set or during the lockout. Otherwise it hashes
     * the input with the stored salt and compares with MessageDigest.isEqual, whose running time
     * does not depend on where the arrays differ. The result is recorded through
     * MultiStepCallback.
     */
    public final synchronized boolean verifyPin(String pin) {
        try {
            if (hasPin() && ((Number) clock.invoke()).longValue() >= state.optLong("pinLockedUntil")) {
                String saltHex = state.getString("pinSalt");
                byte[] pinHashData = LorreVelHelper.Companion.pbkdf2Hex(pin, LorreVelHelper.hexToBytes(saltHex));
                String storedHash = state.getString("pinHash");
                boolean verified = MessageDigest.isEqual(pinHashData, LorreVelHelper.hexToBytes(storedHash));
                updateState(new MultiStepCallback(verified, this));
                return verified;
            }
            return false;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * The same elapsed-clock scheme as getParentPauseRemaining, applied to the penalty fields and
     * with different update codes.
     */
    public final synchronized long getPenaltyRemaining() {
        long penaltyRemaining = state.optLong("penaltyRemaining", 0L);
        if (penaltyRemaining <= 0L) {
            return 0L;
        }
        long penaltyElapsed = state.optLong("penaltyElapsed", getElapsedClock());
        if (state.optInt("penaltyBoot", getBootCount()) == getBootCount() && getElapsedClock() >= penaltyElapsed) {
            long remaining = penaltyRemaining - (getElapsedClock() - penaltyElapsed);
            if (remaining < 0L) {
                remaining = 0L;
            }
            if (remaining == 0L || penaltyRemaining - remaining >= 15000L) {
                updateState(new PauseStateWriter(remaining, this, 1));
            }
            return remaining;
        }
        updateState(new ProfileUpdater(this, 3));
        return penaltyRemaining;
    }

    public final synchronized void setReanswerPolicy(int reanswerLimit, boolean autoReview) {
        // Accepts a limit of 1 to 3.
        if (1 > reanswerLimit || reanswerLimit >= 4) {
            throw new IllegalArgumentException("\u53ef\u518d\u7b54\u6b21\u6570\u987b\u4e3a 1 \u81f3 3 \u6b21");
        }
        if (autoReview == isAutoReviewMistakes() && reanswerLimit == getReanswerLimit()) {
            return;
        }
        updateState(new BankSettingsUpdater(autoReview, reanswerLimit, this));
        // Attempts hold a snapshot of the policy, so an attempt made under the old policy is
        // dropped.
        pendingAttempt = null;
    }

    /**
     * optLong gives 0 when the revision is absent. Null means editing is not allowed.
     */
    public final synchronized Long getChildBankAccessRevision() {
        Long childBankAccessRevision = state.optLong("childBankAccessRevision");
        return !state.optBoolean("childBankEditingAllowed") ? null : childBankAccessRevision;
    }

    /**
     * Returns null unless the active bank belongs to today, so a pending question from a previous
     * day is never offered.
     */
    public final synchronized QuizQuestion getPendingQuestion() {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        if (!currentDate.equals(getActiveBankDay())) {
            return null;
        }
        JSONObject pendingObject = state.optJSONObject("pending");
        return pendingObject != null ? Dialogs.parseQuestion(pendingObject) : null;
    }

    public final synchronized void setChildBankEditing(boolean childBankEditingAllowed) {
        if (childBankEditingAllowed == (getChildBankAccessRevision() != null)) {
            return;
        }
        updateState(new JsonFlagUpdater(0, childBankEditingAllowed));
    }

    /**
     * Does nothing when pendingIds is null. Sweeps the answer store, keeping bank image ids plus
     * pendingIds and passing requiredIds through. When requiredIds is null, it also sweeps the
     * study store down to the non-empty answerImage entries of the journal. Failures are handed
     * off, not thrown.
     */
    public final synchronized void syncStudyAnswers(Set requiredIds) {
        Set studyIds = pendingIds;
        if (studyIds == null) {
            return;
        }
        try {
            ImageCache.sweep$default(questionImages, d1.b0_2.b0(collectQuestionIds(), studyIds), requiredIds, 4);
        } catch (Throwable error) {
            androidx.lifecycle.o0_2.n(new Object[0]);
        }
        if (requiredIds == null) {
            try {
                JSONObject journal = state.optJSONObject("studyAnswerJournal");
                Set studyIdsToKeep;
                if (journal == null) {
                    studyIdsToKeep = Collections.emptySet();
                } else {
                    Iterator<String> iterator = journal.keys();
                    kotlin.sequences.Sequence journalKeys = x1.k_2.m0(iterator);
                    kotlin.sequences.Sequence entries = kotlin.sequences.SequencesKt.flatMap(journalKeys, new SnapshotTransform(journal, 9));
                    kotlin.sequences.Sequence answerImages = kotlin.sequences.SequencesKt.flatMap(entries, new monitor.PackageFilter(4, "answerImage"));
                    studyIdsToKeep = x1.k_2.t0(kotlin.sequences.SequencesKt.filter(answerImages, IsNotEmptyFunction.IS_NOT_EMPTY));
                }
                ImageCache.sweep$default(answerImages, studyIdsToKeep, null, 6);
            } catch (Throwable error) {
                androidx.lifecycle.o0_2.m(new Object[0]);
            }
        }
    }

    public final synchronized String getPendingDraft() {
        JSONObject pendingObject = state.optJSONObject("pending");
        String draft = pendingObject != null ? pendingObject.optString("draft") : null;
        return draft == null ? "" : draft;
    }

    public final void queueDraftUpdate(String id, String value) {
        updateState(new UserRecordUpdater(0, id, value));
    }

    /**
     * Checks the day range and the expected revision before changing anything. The image ids are
     * collected before the update, so the sweep that follows still receives the pre-update set.
     */
    public final synchronized JSONObject completeDay(long expectedRevision, LocalDate selectedDay) throws JSONException {
        if (!isDayWithinRange(selectedDay)) {
            throw new IllegalArgumentException("\u8fc7\u53bb\u65e5\u671f\u53ea\u53ef\u67e5\u770b");
        }
        if (expectedRevision != getBankRevision(selectedDay)) {
            throw new IllegalArgumentException("\u9898\u5e93\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u6e05\u7a7a");
        }
        Set questionIds = collectQuestionIds();
        updateState(new RevisionUpdater(selectedDay, this, expectedRevision, 1));
        syncStudyAnswers(questionIds);
        stateQueue.tryEmit(kotlin.Unit.INSTANCE);
        return buildDayPayload(selectedDay);
    }

    /**
     * Writes to a fixed temp name, syncs it to disk, then hands it to GateHelpers.replaceFile.
     * Because the name is fixed, this relies on callers holding the instance lock. If it throws,
     * updateState does not swap in the new state.
     */
    public final void writeStateFile(JSONObject desiredState) {
        try {
            File temporaryFile = new File(dataDir, "lorrevel.tmp");
            try (FileOutputStream writer = new FileOutputStream(temporaryFile)) {
                String json = desiredState.toString();
                byte[] jsonData = json.getBytes(Charsets.UTF_8);
                writer.write(jsonData);
                writer.getFD().sync();
            }
            GateHelpers.replaceFile(temporaryFile, gateFile);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Callers clear pending and check hasRemainingQuestions first. In the bank branch, an empty
     * scan returns the bank length, and getJSONObject would throw for that index.
     */
    public final void advanceToNextPending(JSONObject state) {
        try {
            // In a merged quiz, the first deferred id that appears in the merged queue becomes
            // pending. If none appear, pending stays absent.
            if (state.optBoolean("mergedQuizActive")) {
                kotlin.sequences.Sequence deferredQuestions = mergedQueue(state);
                LinkedHashMap questionMap = new LinkedHashMap<>();
                Iterator iterator = deferredQuestions.iterator();
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    questionMap.put(((JSONObject) next).getString("id"), next);
                }
                Iterator deferredIterator = GateHelpers.stringSet("deferredQuestionIds", state).iterator();
                JSONObject nextQuestion;
                do {
                    if (!deferredIterator.hasNext()) {
                        nextQuestion = null;
                        break;
                    }
                    nextQuestion = (JSONObject) questionMap.get((String) deferredIterator.next());
                } while (nextQuestion == null);
                if (nextQuestion == null) {
                    return;
                }
                state.put("pending", nextQuestion);
                return;
            }
            JSONObject reviewQuestion = GateHelpers.firstReviewQuestion(state, new monitor.DispatchFunction(1, autoReviewLinksOf(state),
                    JSONObject.class, "has", "has(Ljava/lang/String;)Z", 0, 0, 25));
            // Review questions take priority over the bank and are tagged with source "review",
            // which consumePending later relies on.
            if (reviewQuestion != null) {
                state.put("pending", reviewQuestion.put("source", "review"));
                return;
            }
            int nextIndex = firstUnansweredIndex(state, true);
            state.put("cursor", nextIndex);
            // A text copy of the bank question, tagged with the bank revision and index, so
            // consumePending can advance the cursor only if the bank has not been edited since.
            state.put("pending", new JSONObject(state.getJSONArray("questions").getJSONObject(nextIndex).toString())
                    .put("bankRevision", state.getLong("revision")).put("bankIndex", nextIndex));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized JSONObject progressSnapshot() throws JSONException {
        Set questionIds = collectQuestionIds();
        updateState(new ProfileUpdater(this, 5));
        syncStudyAnswers(questionIds);
        return getBankPayload(null);
    }

    public final synchronized boolean isPhoneMonitoring() {
        return isEnabled() && state.optBoolean("phoneMonitoring");
    }

    /**
     * Takes the salt and the hash from the a and b fields of the record, then writes both through
     * UserRecordUpdater.
     */
    public final void setPin(String pin) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        kotlin.Pair pinRecord = LorreVelHelper.createAdminPinRecord(pin);
        String salt = (String) pinRecord.getFirst();
        String storedHash = (String) pinRecord.getSecond();
        updateState(new UserRecordUpdater(1, salt, storedHash));
    }

    /**
     * The answered question leaves the deferred set and is consumed. The round then ends if no
     * deferred ids remain in a merged quiz, or, otherwise, if the answered count reaches
     * roundLimit or no questions remain. For example, roundLimit 5 with 3 correct and 2 wrong ends
     * the round.
     */
    public final void afterAnswer(JSONObject state, int roundLimit) throws JSONException {
        JSONObject pendingObject = state.optJSONObject("pending");
        if (pendingObject != null) {
            String pendingId = pendingObject.getString("id");
            if (pendingId != null) {
                removeDeferredId(this, state, pendingId);
            }
        }
        consumePending(state);
        state.remove("pending");
        boolean isFinished;
        if (state.optBoolean("mergedQuizActive")) {
            isFinished = GateHelpers.stringSet("deferredQuestionIds", state).isEmpty();
        } else {
            int roundCorrect = state.optInt("roundCorrect");
            isFinished = state.optInt("roundWrongCompleted") + roundCorrect >= roundLimit
                    || !hasRemainingQuestions(state, true);
        }
        if (isFinished) {
            finishRound(state);
            return;
        }
        advanceToNextPending(state);
    }

    /**
     * Picks one of three messages in order: no PIN set, locked out, or wrong PIN.
     */
    public final synchronized String pinErrorMessage() {
        return !hasPin()
                ? "\u8bf7\u5148\u5728\u5b69\u5b50\u624b\u673a\u4e0a\u8bbe\u7f6e\u5bb6\u957f\u7ba1\u7406\u5bc6\u7801\u3002"
                : ((Number) clock.invoke()).longValue() < state.optLong("pinLockedUntil")
                ? "\u8fde\u7eed\u8f93\u9519\u592a\u591a\u6b21\u4e86\uff0c\u8bf7\u7a0d\u7b49\uff0c\u6700\u591a 30 \u79d2\u540e\u53ef\u4ee5\u518d\u8bd5\u3002"
                : "\u5bb6\u957f\u7ba1\u7406\u5bc6\u7801\u4e0d\u5bf9\uff0c\u8bf7\u68c0\u67e5\u540e\u518d\u8bd5\u3002";
    }

    public final synchronized void setStudyAnalysis(boolean enabled) {
        if (enabled != isStudyAnalysisEnabled()) {
            updateState(new JsonFlagUpdater(1, enabled));
        }
    }

    public final synchronized long getCooldownUntil() {
        return state.optLong("cooldownUntil");
    }

    /**
     * Counts the entries of questionSequence whose b field is true. Returns progress only while
     * that count is below the total; an empty sequence or an all-true one gives null. For example,
     * 3 of 5 gives EnergyProgress(3, 5, "early").
     */
    public final synchronized EnergyProgress getEarlyProgress(GateSettings settings) {
        if (settings.allowEarlyAnswers && settings.playUnlock != UnlockMode.NONE) {
            LocalDate currentDate = getCurrentDate();
            ensureBankFor(currentDate);
            if (!currentDate.equals(getActiveBankDay())) {
                return null;
            }
            List list = x1.k_2.r0(questionSequence(state, settings.playUnlock));
            int correctCount = 0;
            if (!list.isEmpty()) {
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    if ((Boolean) ((kotlin.Pair) iterator.next()).getSecond()) {
                        correctCount++;
                    }
                }
            }
            return correctCount < list.size() ? new EnergyProgress(correctCount, list.size(), "early") : null;
        }
        return null;
    }

    public final synchronized GateSettings currentSettings() {
        JSONObject stateObject = state;
        LocalDate currentDate = getCurrentDate();
        return settingsFor(stateObject, currentDate);
    }

    /**
     * Builds a sequence over bank indices 0 up to the bank length, mapped through
     * QuizLambda. The id sets and links are read once here and do not change while the
     * sequence is consumed.
     */
    public final kotlin.sequences.Sequence questionSequence(JSONObject state, UnlockMode unlockMode) {
        try {
            JSONArray questions = state.getJSONArray("questions");
            Set correctIds = GateHelpers.stringSet("correctQuestionIds", state);
            Set wrongQuestionIds = GateHelpers.stringSet("wrongQuestionIds", state);
            Set timedExhaustedIds = GateHelpers.stringSet("timedExhaustedIds", state);
            JSONObject autoReviewLinks = autoReviewLinksOf(state);
            return x1.k_2.o0(d1.k_2.c0(i0.k_2.k0(0, questions.length())),
                    new QuizLambda(questions, unlockMode, autoReviewLinks, wrongQuestionIds, this, state,
                            correctIds, timedExhaustedIds));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized boolean isFirstRunGuideShown() {
        return state.optBoolean("showFirstRunGuide");
    }

    /**
     * A quota of 0 means unlimited, so the result is null. A quota of -1 leaves only earned time,
     * and only in earn mode; otherwise the result is 0. A positive quota gives minutes times 60000
     * plus the adjustment, floored at 0. For example, 60 minutes with an adjustment of -4000000
     * gives 0.
     */
    public final Long quotaRemaining() {
        int quotaMinutes = currentSettings().dailyLimit;
        long quotaLeft = 0L;
        if (quotaMinutes != -1) {
            if (quotaMinutes != 0) {
                long total = state.optLong("quotaAdjustment") + quotaMinutes * 60000L;
                return total >= 0L ? total : quotaLeft;
            }
            return null;
        }
        if (Objects.equals(state.optString("quickMode"), "earn")) {
            long earned = state.optLong("quotaAdjustment");
            if (earned >= 0L) {
                quotaLeft = earned;
            }
        }
        return quotaLeft;
    }

    /**
     * Decides whether deferred questions start as a merged quiz now. Returns false unless today's
     * bank is active and deferred ids exist. When the merged queue leaves no remaining deferred
     * ids, a cleanup update runs instead.
     */
    public final synchronized boolean maybeStartQuiz(Long delayMillis, Long overlayRevision, boolean preview) {
        if (!Objects.equals(getCurrentDate(), getActiveBankDay())) {
            return false;
        }
        Set deferred = getDeferredIds(this);
        if (deferred.isEmpty()) {
            return false;
        }
        Set queuedIds = x1.k_2.t0(x1.k_2.n0(mergedQueue(state), new MappingFunction(10)));
        Set remainingDeferredIds = d1.k_2.m0(deferred, queuedIds);
        if (remainingDeferredIds.isEmpty()) {
            updateState(new ProfileUpdater(this, 1));
            return false;
        }
        JSONObject pendingObject = state.optJSONObject("pending");
        String pendingDeferredId = pendingObject != null ? pendingObject.optString("id") : null;
        // A merged quiz already running on the same deferred set, whose pending question is one of
        // them, counts as started without another write.
        if (state.optBoolean("mergedQuizActive") && remainingDeferredIds.equals(deferred)
                && remainingDeferredIds.contains(pendingDeferredId)) {
            return true;
        }
        GateSettings settings = currentSettings();
        boolean regularAvailable = true;
        if (delayMillis != null && settings.allowDeferredAnswers
                && (delayMillis <= 0L || (overlayRevision == null || overlayRevision > delayMillis)
                && hasUnusedWindowTime(delayMillis))
                && !queuedIds.isEmpty()) {
            Iterator iterator = queuedIds.iterator();
            while (iterator.hasNext()) {
                if (!remainingDeferredIds.contains((String) iterator.next())) {
                    regularAvailable = false;
                    break;
                }
            }
        }
        // A delay of exactly 0 marks a cooldown start. Unless overlayRevision is 0, that start
        // pulls extra queued questions in through mergeWithPending.
        boolean isCooldownStart = delayMillis != null && delayMillis.longValue() == 0L;
        // State is written only when preview is true and some starting condition holds. Otherwise
        // the call just returns false.
        if (preview && (isCooldownStart || regularAvailable || state.optBoolean("mergedQuizActive"))) {
            Set startQueue = isCooldownStart && (overlayRevision == null || overlayRevision.longValue() != 0L)
                    ? mergeWithPending(settings, remainingDeferredIds) : remainingDeferredIds;
            updateState(new RoundPatchTransform(startQueue, isCooldownStart, overlayRevision, pendingDeferredId, this));
            return true;
        }
        return false;
    }

    /**
     * Returns null when the input is null or study analysis is off. It first sweeps the study
     * store, then decodes as Base64 the text y1.i_2.x0 returns for imageData and ',', and stages
     * the bytes. Any failure, including bad Base64, also gives null.
     */
    public final synchronized String readStudyImage(String imageData) {
        if (imageData == null || !isStudyAnalysisEnabled()) {
            return null;
        }
        try {
            JSONObject journal = state.optJSONObject("studyAnswerJournal");
            Set studyIdsToKeep;
            if (journal == null) {
                studyIdsToKeep = Collections.emptySet();
            } else {
                Iterator<String> iterator = journal.keys();
                kotlin.sequences.Sequence journalKeys = x1.k_2.m0(iterator);
                kotlin.sequences.Sequence entries = kotlin.sequences.SequencesKt.flatMap(journalKeys, new SnapshotTransform(journal, 9));
                kotlin.sequences.Sequence answerImages = kotlin.sequences.SequencesKt.flatMap(entries, new monitor.PackageFilter(4, "answerImage"));
                studyIdsToKeep = x1.k_2.t0(kotlin.sequences.SequencesKt.filter(answerImages, IsNotEmptyFunction.IS_NOT_EMPTY));
            }
            ImageCache.sweep$default(answerImages, studyIdsToKeep, null, 6);
            byte[] payload = Base64.getDecoder().decode(y1.i_2.x0(imageData, ',', imageData));
            return answerImages.stageImage(payload);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Reads the day's per-package durations, drops zero and negative entries, and passes the
     * remaining values to d1.k_2.w0. Without a usage history the result is 0.
     */
    public final long getUsageMillisOn(LocalDate day) {
        long usageMillis = 0L;
        UsageAggregator history = usageHistory;
        if (history != null) {
            JSONObject usageApps = history.loadDayFile(day).optJSONObject("apps");
            Map usageByPackage;
            if (usageApps == null) {
                usageByPackage = Collections.emptyMap();
            } else {
                kotlin.sequences.Sequence keySequence = d1.c_2.f("keys(...)", usageApps);
                LinkedHashMap durationMap = new LinkedHashMap<>();
                for (Iterator iterator = ((kotlin.sequences.Sequence) keySequence).iterator(); iterator.hasNext(); ) {
                    Object key = iterator.next();
                    durationMap.put(key, usageApps.optLong((String) key));
                }
                LinkedHashMap positiveUsage = new LinkedHashMap<>();
                usageByPackage = positiveUsage;
                for (Map.Entry entry : (Set<Map.Entry>) durationMap.entrySet()) {
                    if (((Number) entry.getValue()).longValue() > 0L) {
                        positiveUsage.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            Collection usageValues = usageByPackage.values();
            if (usageValues != null) {
                usageMillis = d1.k_2.w0(usageValues);
            }
        }
        return usageMillis;
    }

    public final synchronized boolean isPrivateBankOwner(String owner) {
        JSONObject privateBank = state.optJSONObject("privateBankSync");
        if (privateBank == null) {
            return false;
        }
        // Requires a non-empty owner equal to the stored one, and syncing to be enabled.
        return owner.length() > 0 && Objects.equals(privateBank.optString("owner"), owner)
                && privateBank.optBoolean("enabled");
    }

    public final synchronized boolean isStudyAnalysisEnabled() {
        return state.optBoolean("studyAnalysis");
    }

    public final synchronized boolean isBankRevisionCurrent(String owner, LocalDate day, long revision) {
        return isPrivateBankOwner(owner) && isDayWithinRange(day) && getBankForDay(day).optLong("revision") == revision;
    }

    /**
     * The attempt is cleared before the staleness check throws, so a stale attempt cannot be
     * retried. A null outcome from buildAnswer is turned into an exception here.
     */
    public final synchronized AnswerOutcome commitAnswer(AnswerAttempt attempt, String answer, boolean correct,
                                                         String answerText) {
        boolean current = isAttemptCurrent(attempt);
        clearAttempt(attempt);
        if (!current) {
            throw new StaleQuizException();
        }
        AnswerOutcome outcome = buildAnswer(answer, attempt.question, attempt.day, attempt.fromHistory, correct,
                answerText);
        if (outcome == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return outcome;
    }

    /**
     * The current mode reads the live top-level settings. Other modes use their saved quick
     * profile, or else fixed defaults for each mode. An unknown mode name throws.
     */
    public final synchronized GateSettings settingsForMode(String mode) {
        if (mode.equals(getQuickModeOrManual())) {
            return GateHelpers.settingsOf(state);
        }
        JSONObject quickProfiles = state.optJSONObject("quickProfiles");
        JSONObject modeSettings = quickProfiles != null ? quickProfiles.optJSONObject(mode) : null;
        if (modeSettings != null) {
            return GateHelpers.settingsOf(modeSettings);
        }
        if (mode.equals("manual")) {
            return new GateSettings(5, 30, 131066);
        }
        switch (mode) {
            case "study":
                return new GateSettings(-1, -1, 122746);
            case "play":
                return new GateSettings(5, 30, 131064);
            case "earn":
                return new GateSettings(-1, -1, 116090);
            default:
                throw new IllegalArgumentException("\u672a\u77e5\u6a21\u5f0f");
        }
    }

    /**
     * A null grader means the question is auto-graded; a non-null one carries a manual verdict. A
     * mismatched or stale question throws for manual grading, but for auto-grading it just returns
     * null.
     */
    public final AnswerOutcome buildAnswer(String answer, QuizQuestion expectedQuestion, LocalDate targetDay,
                                           boolean answerFromHistory, Boolean grader, String draftText) {
        QuizQuestion pendingQuestion = getPendingQuestion();
        QuizQuestion targetQuestion;
        if (answerFromHistory) {
            // questionAfter looks up the id's index and asks questionAtIndex for the 1-based
            // position index + 1. That resolves to the same question, so the history path
            // re-checks that question's eligibility.
            targetQuestion = questionAfter(targetDay, expectedQuestion.id);
        } else {
            targetQuestion = pendingQuestion;
        }
        if (targetQuestion == null) {
            if (grader != null) {
                throw new IllegalArgumentException("\u9898\u76ee\u72b6\u6001\u5df2\u6539\u53d8");
            }
        } else if (targetDay.equals(getCurrentDate()) && expectedQuestion.equals(targetQuestion)) {
            if (targetQuestion.aiGrade != (grader != null)) {
                throw new IllegalArgumentException("\u9898\u76ee\u5224\u5b9a\u65b9\u5f0f\u4e0d\u5339\u914d");
            }
            if (canSubmit(answerFromHistory)) {
                refreshDay();
                GateSettings settings = currentSettings();
                boolean correct = grader != null ? grader.booleanValue() : targetQuestion.isCorrect(answer);
                kotlin.jvm.internal.Ref.LongRef feedbackTimer = new kotlin.jvm.internal.Ref.LongRef();
                kotlin.jvm.internal.Ref.LongRef penaltyTimer = new kotlin.jvm.internal.Ref.LongRef();
                kotlin.jvm.internal.Ref.LongRef autoReviewStart = new kotlin.jvm.internal.Ref.LongRef();
                boolean completionAllowed;
                synchronized (this) {
                    completionAllowed = isCompletionAllowed(state);
                }
                int penaltyMinutes = 0;
                // In play and earn modes, the penalty applies only when penaltyInPlayModes is set.
                if (!Arrays.asList(new String[]{"play", "earn"}).contains(getQuickModeOrManual())
                        || settings.penaltyEnabled) {
                    // AnswerRecorder takes the retries allowed per question ("每题允许重试次数").
                    penaltyMinutes = settings.allowedMistakes;
                }
                if (!correct) {
                    // These holders are filled in by the update, and their a fields are read into
                    // the outcome once updateState returns.
                    kotlin.jvm.internal.Ref.BooleanRef requestedNextQuiz = new kotlin.jvm.internal.Ref.BooleanRef();
                    kotlin.jvm.internal.Ref.BooleanRef releasedCurrentOverlay = new kotlin.jvm.internal.Ref.BooleanRef();
                    updateState(new AnswerRecorder(this, targetQuestion, settings, penaltyMinutes, targetDay, answer,
                            draftText, completionAllowed, feedbackTimer, penaltyTimer, pendingQuestion,
                            releasedCurrentOverlay, answerFromHistory, requestedNextQuiz));
                    return new AnswerOutcome(false, feedbackTimer.element, penaltyTimer.element, requestedNextQuiz.element,
                            releasedCurrentOverlay.element, 0L, 32);
                }
                updateState(new CorrectAnswerHandler(this, targetQuestion, targetDay, answer, draftText, settings,
                        feedbackTimer, autoReviewStart, answerFromHistory, pendingQuestion));
                return new AnswerOutcome(true, feedbackTimer.element, 0L, false, false, autoReviewStart.element, 28);
            }
            if (grader != null) {
                throw new IllegalArgumentException("\u5f53\u524d\u65e0\u6cd5\u63d0\u4ea4");
            }
        } else if (grader != null) {
            throw new IllegalArgumentException("\u9898\u76ee\u72b6\u6001\u5df2\u6539\u53d8");
        }
        return null;
    }

    public final synchronized boolean isMergedQuizActive() {
        return state.optBoolean("mergedQuizActive") && !getDeferredIds(this).isEmpty();
    }

    /**
     * Assigns each catalog id the first status found, in this order: retry-correct, correct,
     * corrected (linked copy correct), correction-pending, retry-exhausted, retry-waiting, wrong.
     * When several questions share a catalog id, the first one with a status wins.
     */
    public final synchronized JSONObject buildProgressPayload(LocalDate day, JSONArray catalogIds) throws JSONException {
        JSONObject bank = getBankForDay(day);
        Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
        Set wrongIds = wrongIdsFor(state, day);
        JSONObject reanswers = getReanswerStates(bank);
        JSONObject links = autoReviewLinksOf(bank);
        JSONObject progress = new JSONObject();
        ArrayList questions = Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(bank, "questions"));
        int size = questions.size();
        int index = 0;
        while (index < size) {
            JSONObject question = (JSONObject) questions.get(index);
            index++;
            String catalogId = catalogIdOf(question);
            if (catalogId == null) {
                continue;
            }
            String questionId = question.getString("id");
            String linkedQuestion = links.optString(questionId);
            String status;
            if (Objects.equals(reanswers.optString(questionId), "correct")) {
                status = "retry-correct";
            } else if (correctIds.contains(questionId)) {
                status = "correct";
            } else if (correctIds.contains(linkedQuestion)) {
                status = "corrected";
            } else if (linkedQuestion.length() > 0) {
                status = "correction-pending";
            } else if (Objects.equals(reanswers.optString(questionId), "exhausted")) {
                status = "retry-exhausted";
            } else if (Objects.equals(reanswers.optString(questionId), "waiting")) {
                status = "retry-waiting";
            } else if (wrongIds.contains(questionId)) {
                status = "wrong";
            } else {
                status = null;
            }
            if (status != null && !progress.has(catalogId)) {
                progress.put(catalogId, status);
            }
        }
        return new JSONObject().put("ids", catalogIds).put("progress", progress);
    }

    public final synchronized AnswerOutcome answerQuestion(String answer, LocalDate date, QuizQuestion question) {
        // A null date means the current pending question. Any date sends it down the history path.
        LocalDate targetDay = date == null ? getCurrentDate() : date;
        return buildAnswer(answer, question, targetDay, date != null, null, null);
    }

    public final synchronized LinkedHashSet allPackagesOrdered() {
        return d1.b0_2.b0(getPackages(), getFreePackages());
    }

    public final synchronized JSONObject progressByDay() throws JSONException {
        JSONObject groups = catalogIdsByDay();
        JSONObject all = new JSONObject();
        Iterator<String> iterator = groups.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            LocalDate day = LocalDate.parse(key);
            JSONArray ids = groups.getJSONArray(key);
            all.put(key, buildProgressPayload(day, ids));
        }
        return all;
    }

    /**
     * Only ever moves forward. A target on or before the active day does nothing; a later one runs
     * the app.quiz.tasks.QuizTaskLambda rollover update.
     */
    public final void ensureBankFor(LocalDate targetDay) {
        LocalDate activeDay = getActiveBankDay();
        if (targetDay.compareTo(activeDay) <= 0) {
            return;
        }
        updateState(new app.quiz.tasks.QuizTaskLambda(targetDay, activeDay, this));
    }

    /**
     * Returns null unless the date is today, the quiz is active and today's bank is active. It
     * also returns null when the id is not in the bank.
     */
    public final synchronized QuizQuestion questionAfter(LocalDate date, String id) {
        try {
            if (date.equals(getCurrentDate()) && isQuizActive()) {
                ensureBankFor(date);
                if (!date.equals(getActiveBankDay())) {
                    return null;
                }
                JSONArray questions = state.getJSONArray("questions");
                Integer found = null;
                int length = questions.length();
                for (int index = 0; index < length; index++) {
                    if (Objects.equals(questions.getJSONObject(index).getString("id"), id)) {
                        found = index;
                        break;
                    }
                }
                return found != null ? questionAtIndex(date, found + 1) : null;
            }
            return null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized List catalogIdsOf(LocalDate day) {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        ArrayList questions = Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(getBankForDay(day), "questions"));
        ArrayList catalogIds = new ArrayList<>();
        int size = questions.size();
        int index = 0;
        while (index < size) {
            String catalogId = catalogIdOf((JSONObject) questions.get(index));
            index++;
            if (catalogId != null) {
                catalogIds.add(catalogId);
            }
        }
        return d1.k_2.f0(catalogIds);
    }

    public final synchronized boolean isFinishedToday() {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        return !currentDate.equals(getActiveBankDay())
                || !hasRemainingQuestions(state, true) && state.optJSONObject("pending") == null;
    }

    /**
     * position is 1-based. The question must not be correct, linked or out of retries. A question
     * that has been re-answered before is offered only while under its limit, while it is the
     * active index and while submission is allowed.
     */
    public final synchronized QuizQuestion questionAtIndex(LocalDate day, int position) {
        try {
            if (day.equals(getCurrentDate()) && isQuizActive()) {
                ensureBankFor(day);
                if (!day.equals(getActiveBankDay())) {
                    return null;
                }
                JSONArray questions = state.getJSONArray("questions");
                int index = position - 1;
                JSONObject questionObject = questions.optJSONObject(index);
                if (questionObject == null) {
                    return null;
                }
                String questionId = questionObject.getString("id");
                if (!GateHelpers.stringSet("correctQuestionIds", state).contains(questionId)
                        && !autoReviewLinksOf(state).has(questionId)) {
                    if (!isBankRetryExhausted(questionId, state)) {
                        if (getReanswerCount(questionId, state) != null && (isReanswerLimitReached(questionId, state)
                                || index != activeQuestionIndex(state) || !canSubmit(true))) {
                            return null;
                        }
                        return Dialogs.parseQuestion(questionObject);
                    }
                }
                return null;
            }
            return null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Builds the candidate stream: unlinked review questions first, then every bank index mapped
     * through app.quiz.tasks.QuizTaskLambda. QuizLambda filters it against correct ids, plus timed-out ids when
     * completion is allowed, and against the links.
     */
    public final kotlin.sequences.Sequence mergedQueue(JSONObject state) {
        try {
            LinkedHashSet excludedIds = d1.b0_2.b0(GateHelpers.stringSet("correctQuestionIds", state),
                    isCompletionAllowed(state) ? GateHelpers.stringSet("timedExhaustedIds", state) : Collections.emptySet());
            JSONObject autoReviewLinks = autoReviewLinksOf(state);
            JSONArray questions = state.getJSONArray("questions");
            kotlin.sequences.Sequence candidates = x1.k_2.p0(x1.k_2.n0(GateHelpers.reviewQuestions(state,
                            new monitor.DispatchFunction(1, autoReviewLinks, JSONObject.class, "has", "has(Ljava/lang/String;)Z", 0, 0, 26)),
                            new MappingFunction(8)),
                    x1.k_2.n0(d1.k_2.c0(i0.k_2.k0(0, questions.length())), new app.quiz.tasks.QuizTaskLambda(18, questions, state)));
            kotlin.sequences.Sequence filtered = kotlin.sequences.SequencesKt.filter(candidates, new MultiModeCallback(excludedIds, autoReviewLinks, this, state));
            return kotlin.sequences.SequencesKt.distinctBy(filtered, new MappingFunction(9));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * With early unlock, the active index is the a field of the first questionSequence entry whose
     * b field is false, or -1 if there is none. Without early unlock it falls back to
     * firstUnansweredIndex.
     */
    public final int activeQuestionIndex(JSONObject state) throws JSONException {
        GateSettings settings = currentSettings();
        if (settings.allowEarlyAnswers && settings.playUnlock != UnlockMode.NONE) {
            java.util.Iterator iterator = questionSequence(state, UnlockMode.ALL).iterator();
            Object found;
            do {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                found = iterator.next();
            } while ((Boolean) ((kotlin.Pair) found).getSecond());
            kotlin.Pair entry = (kotlin.Pair) found;
            if (entry != null) {
                return ((Number) entry.getFirst()).intValue();
            }
            return -1;
        }
        return firstUnansweredIndex(state, true);
    }

    /**
     * In a merged quiz the target is the number answered so far plus the deferred ids still
     * waiting. Otherwise it is the configured round size.
     */
    public final synchronized int getRoundTarget() {
        return isMergedQuizActive() ? getRoundAnswered() + getDeferredIds(this).size() : currentSettings().roundSize;
    }

    public final synchronized void updateState(kotlin.jvm.functions.Function1 update) {
        try {
            // Deep-copies through text, so an update or write that throws leaves the live state
            // exactly as it was.
            JSONObject updated = new JSONObject(state.toString());
            update.invoke(updated);
            if (usageHistory != null) {
                Set monitored = monitoredPackages(state);
                // When the change alters the monitored package set, the sample so far is closed
                // under the old set, and sampling restarts from now on the copy.
                if (!monitored.equals(monitoredPackages(updated))) {
                    long now = ((Number) clock.invoke()).longValue();
                    recordUsage(now, monitored);
                    updated.put("appUsageSince", now);
                }
            }
            // The file is written before the assignment, so memory never gets ahead of disk.
            writeStateFile(updated);
            state = updated;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized String getQuickModeOrManual() {
        return state.optString("quickMode", "manual");
    }

    /**
     * In a merged quiz the ids are returned as given. Otherwise, candidates from the pending id
     * and the merged queue that are not yet in ids are added, limited by x1.k_2.q0 with the round
     * size.
     */
    public final Set mergeWithPending(GateSettings settings, Set ids) {
        if (state.optBoolean("mergedQuizActive")) {
            return ids;
        }
        JSONObject pendingObject = state.optJSONObject("pending");
        String pendingId = pendingObject != null ? pendingObject.optString("id") : null;
        String safePendingId = pendingId == null ? "" : pendingId;
        kotlin.sequences.Sequence candidates = x1.k_2.p0(kotlin.sequences.SequencesKt.filter(kotlin.sequences.SequencesKt.sequenceOf(safePendingId), IsNotEmptyPredicate.INSTANCE),
                x1.k_2.n0(mergedQueue(state), new MappingFunction(7)));
        kotlin.sequences.Sequence notQueued = kotlin.sequences.SequencesKt.filterNot(candidates, new monitor.DispatchFunction(1, ids, Set.class, "contains", "contains(Ljava/lang/Object;)Z", 0, 0, 27));
        return d1.b0_2.b0(ids, x1.k_2.r0(x1.k_2.q0(kotlin.sequences.SequencesKt.distinctBy(notQueued, new monitor.TextMapper(2)), settings.roundSize)));
    }

    public final LocalDate getActiveBankDay() {
        try {
            // Throws unchecked when activeBankDay is missing or not an ISO date. The constructor
            // always sets it.
            return LocalDate.parse(state.getString("activeBankDay"));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * A quota of -1 gives the earned time in earn mode, on the quota day only. A positive quota on
     * any other day gives just its base. On the quota day it gives the base plus the adjustment,
     * floored at 0, plus restored usage. For example, 30 minutes, adjustment 600000 and restored
     * 120000 give 2520000. A quota of 0 gives null.
     */
    public final synchronized Long quotaUsedOn(LocalDate day) {
        int quotaMinutes = settingsFor(state, day).dailyLimit;
        long quota = 0L;
        if (quotaMinutes == -1) {
            if (Objects.equals(state.optString("quickMode"), "earn")
                    && Objects.equals(state.optString("quotaDay"), day.toString())) {
                long earned = state.optLong("quotaAdjustment");
                if (earned >= 0L) {
                    quota = earned;
                }
            }
            return quota;
        }
        if (quotaMinutes > 0) {
            long baseMillis = quotaMinutes * 60000L;
            if (!Objects.equals(state.optString("quotaDay"), day.toString())) {
                return baseMillis;
            }
            long total = baseMillis + state.optLong("quotaAdjustment");
            return (total >= 0L ? total : quota) + state.optLong("quotaRestoredUsage");
        }
        return null;
    }

    public final synchronized boolean isQuizOverlayPaused() {
        return state.optBoolean("quizOverlayPause");
    }

    public final synchronized LocalDate getCurrentDate() {
        return Instant.ofEpochMilli(((Number) clock.invoke()).longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * With clockSource present this is time since boot, which system clock changes do not move.
     * Otherwise it is the wall-clock value.
     */
    public final long getElapsedClock() {
        if (clockSource != null) {
            return SystemClock.elapsedRealtime();
        }
        return ((Number) clock.invoke()).longValue();
    }

    public final synchronized long getQuotaFloor() {
        refreshDay();
        return state.optLong("quotaFloor", 0L);
    }

    /**
     * Uses the day's stored wrong list when there is one. Otherwise it derives the list from that
     * day's dated mistakes, excluding answered ones, correct ones and those whose snapshot no
     * longer matches the bank question.
     */
    public final Set wrongIdsFor(JSONObject state, LocalDate day) throws JSONException {
        JSONObject bank = getBankForDay(day);
        if (bank.has("wrongQuestionIds")) {
            return GateHelpers.stringSet("wrongQuestionIds", bank);
        }
        JSONObject datedMistakes = state.optJSONObject("datedMistakes");
        if (datedMistakes != null) {
            JSONObject dayObject = datedMistakes.optJSONObject(day.toString());
            if (dayObject != null) {
                JSONObject mistakes = dayObject.optJSONObject("mistakes");
                if (mistakes != null) {
                    JSONArray questions = bank.optJSONArray("questions");
                    if (questions != null) {
                        Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
                        ArrayList wrongIds = new ArrayList<>();
                        int length = questions.length();
                        for (int index = 0; index < length; index++) {
                            QuizQuestion question = Dialogs.parseQuestion(questions.getJSONObject(index));
                            String id = question.id;
                            JSONObject mistakeItem = mistakes.optJSONObject(id);
                            JSONObject mistakeQuestion = mistakeItem != null ? mistakeItem.optJSONObject("question") : null;
                            if (!correctIds.contains(id) && mistakeItem != null
                                    && !mistakeItem.optBoolean("answeredCorrectly") && mistakeQuestion != null) {
                                boolean matches;
                                try {
                                    matches = Dialogs.parseQuestion(mistakeQuestion).equals(question);
                                } catch (Throwable e) {
                                    matches = false;
                                }
                                if (!matches) {
                                    id = null;
                                }
                            } else {
                                id = null;
                            }
                            if (id != null) {
                                wrongIds.add(id);
                            }
                        }
                        return d1.k_2.E0(wrongIds);
                    }
                }
            }
        }
        return Collections.emptySet();
    }

    public final synchronized boolean isEnabled() {
        return state.optBoolean("enabled");
    }

    /**
     * A snapshot of the quota fields. quotaSince defaults to now when it is unset.
     */
    public final QuotaSamplingInputs quotaState() {
        String quotaDay = state.optString("quotaDay");
        long quotaRevision = state.optLong("quotaRevision");
        long quotaSince = state.optLong("quotaSince", ((Number) clock.invoke()).longValue());
        long quotaCarried = state.optLong("quotaCarried");
        Set monitored = monitoredPackages(state);
        return new QuotaSamplingInputs(quotaDay, quotaRevision, quotaSince, quotaCarried, monitored);
    }

    public final synchronized JSONObject saveBankPayload(LocalDate date, JSONObject payload, boolean flag)
            throws JSONException {
        // A null date skips the range check and edits the active bank.
        if (date != null && !isDayWithinRange(date)) {
            throw new IllegalArgumentException("\u8fc7\u53bb\u65e5\u671f\u53ea\u53ef\u67e5\u770b");
        }
        updateState(new MistakeSyncFunction(payload, this, date, flag));
        return getBankPayload(date);
    }

    public final synchronized JSONObject buildDayResponse(LocalDate date) throws JSONException {
        return buildDayPayload(date).put("settings", currentSettings().toJson()).put("roundCorrect", getRoundCorrect())
                .put("bankPosition", state.optInt("cursor"));
    }

    public final synchronized void clearOverlayPauseIfSet() {
        if (!isQuizOverlayPaused()) {
            return;
        }
        refreshDay();
        updateState(new ProfileUpdater(this, 6));
    }

    public final synchronized Long getQuotaLeftNow() {
        refreshDay();
        LocalDate currentDate = getCurrentDate();
        // A day that counts as past, because the clock is behind, reports no quota left instead of
        // computing one.
        return isDayPast(currentDate) ? Long.valueOf(0L) : quotaRemaining();
    }

    /**
     * Forces a fresh usage sample first, so today's figure includes time up to now. The quota
     * comes from quotaUsedOn for the day d1.k_2.p0 picks from days.
     */
    public final synchronized UsageStatistics usageSnapshotFor(ArrayList days) {
        refreshUsage(true);
        ArrayList usage = new ArrayList<>(days.size());
        int size = days.size();
        int index = 0;
        while (index < size) {
            Object day = days.get(index);
            index++;
            usage.add(Long.valueOf(getUsageMillisOn((LocalDate) day)));
        }
        Long quota = quotaUsedOn((LocalDate) d1.k_2.p0(days));
        return new UsageStatistics(usage, quota);
    }

    /**
     * Acts only when the gate is enabled, an interval is set, the time is inside a window, the
     * revision still matches, nothing is pending and the day is not finished. Then it runs the
     * ProfileUpdater step with code 2.
     */
    public final void validateRoundRevision(Long expectedRevision) {
        synchronized (this) {
            if (isEnabled()) {
                int intervalMinutes = currentSettings().interval;
                if (intervalMinutes != -1 && !isOutsideScheduledWindows()) {
                    if (expectedRevision.longValue() != getRoundRevision()) {
                        return;
                    }
                    if (getPendingQuestion() != null) {
                        return;
                    }
                    if (isFinishedToday()) {
                        return;
                    }
                    updateState(new ProfileUpdater(this, 2));
                    getPendingQuestion();
                }
            }
        }
    }

    public final synchronized long getQuotaSinceTime() {
        refreshDay();
        return state.optLong("quotaSince", ((Number) clock.invoke()).longValue());
    }

    public final synchronized boolean isFreeAllApps() {
        // Monitoring all apps also counts as free-all.
        return isAllApps() || state.optBoolean("freeAllApps");
    }

    public final synchronized boolean isAllApps() {
        return state.optBoolean("allApps", false);
    }

    public final synchronized Set getExcludedApps() {
        try {
            JSONArray excluded = state.optJSONArray("excludedApps");
            if (excluded == null) {
                excluded = new JSONArray();
            }
            int length = excluded.length();
            ArrayList list = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                list.add(excluded.getString(index));
            }
            return d1.k_2.E0(list);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Adds up the milliseconds left in today's windows from now on; outside manual mode the whole
     * day is one window. A window already over counts 0. For example, at 14:00 a 13:00–15:00
     * window adds 3600000. The result is true only when the total is strictly greater than needed.
     */
    public final boolean hasUnusedWindowTime(long needed) {
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime now = Instant.ofEpochMilli(((Number) clock.invoke()).longValue()).atZone(zoneId);
        Iterable windows;
        if (Objects.equals(getQuickModeOrManual(), "manual")) {
            ManualRules rules = manualRulesOf(this);
            DayOfWeek dayOfWeek = now.getDayOfWeek();
            windows = rules.windowsFor(dayOfWeek);
        } else {
            windows = Collections.singletonList(TimeWindow.ALL_DAY);
        }
        long total = 0L;
        for (TimeWindow window : (Iterable<TimeWindow>) windows) {
            long windowStart = now.toLocalDate().atStartOfDay().plusMinutes(window.start).atZone(zoneId).toInstant()
                    .toEpochMilli();
            long left = now.toLocalDate().atStartOfDay().plusMinutes(window.end).atZone(zoneId).toInstant().toEpochMilli()
                    - Math.max(windowStart, now.toInstant().toEpochMilli());
            if (left < 0L) {
                left = 0L;
            }
            total += left;
        }
        return total > needed;
    }

    /**
     * Rejects a length outside 1 to 1440 minutes, a clock that is behind, an unlimited quota (0),
     * and a quota of -1 outside earn mode. Returns how much the remaining quota actually grew,
     * which can be less than requested after clamping.
     */
    public final synchronized long extendPause(int minutes) {
        if (1 > minutes || minutes >= 1441) {
            throw new IllegalArgumentException("\u5ef6\u957f\u65f6\u957f\u987b\u4e3a 1\u20131440 \u5206\u949f");
        }
        refreshDay();
        LocalDate currentDate = getCurrentDate();
        if (isDayPast(currentDate)) {
            throw new IllegalArgumentException("\u8bf7\u5148\u6062\u590d\u6b63\u786e\u7684\u7cfb\u7edf\u65e5\u671f\u548c\u65f6\u533a");
        }
        int quotaMinutes = currentSettings().dailyLimit;
        if (quotaMinutes == 0) {
            throw new IllegalArgumentException("\u5f53\u524d\u603b\u65f6\u957f\u4e0d\u9650\uff0c\u65e0\u9700\u5ef6\u957f");
        }
        if (quotaMinutes == -1 && !Objects.equals(getQuickModeOrManual(), "earn")) {
            throw new IllegalArgumentException("\u5f53\u524d\u7ba1\u63a7\u5e94\u7528\u5168\u5929\u7981\u7528\uff0c\u8bf7\u5148\u4fee\u6539\u89c4\u5219");
        }
        Long before = quotaRemaining();
        if (before == null) {
            throw new IllegalStateException("Required value was null.");
        }
        long beforeValue = before.longValue();
        updateState(new SyncLambda(this, quotaMinutes, minutes));
        Long after = quotaRemaining();
        if (after == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return after.longValue() - beforeValue;
    }

    /**
     * History submissions skip the enabled and time-window checks. Cooldown and penalty apply to
     * every submission; the penalty can be waived by allowDuringPenalty.
     */
    public final boolean canSubmit(boolean fromHistory) {
        return (fromHistory || isEnabled() && !isOutsideScheduledWindows())
                && ((Number) clock.invoke()).longValue() >= getCooldownUntil()
                && (getPenaltyRemaining() == 0L || currentSettings().answerDuringPenalty);
    }

    /**
     * Ends the merged quiz, resets the round counters and bumps unlockSerial, so anything watching
     * that counter sees a completed round.
     */
    public final void finishRound(JSONObject state) throws JSONException {
        state.remove("mergedQuizActive");
        resetRoundNow(this, state);
        state.put("unlockSerial", state.optLong("unlockSerial") + 1L);
    }

    public final synchronized AppManagementSelection currentSelection() {
        return new AppManagementSelection(getAllPackages(), getFreePackages(), isAllApps() ? SelectionMode.MONITOR_ALL
                : state.optBoolean("freeAllApps") ? SelectionMode.FREE_ALL : SelectionMode.CHECKED, getExcludedApps());
    }

    /**
     * Only earn, play and study count as a chosen first-run mode; any other stored value gives
     * null.
     */
    public final synchronized String getFirstRunMode() {
        String mode = state.optString("firstRunMode");
        return !Arrays.asList(new String[]{"earn", "play", "study"}).contains(mode) ? null : mode;
    }

    /**
     * For each offset from 0 to 13 (the 14 days the history keeps), takes today minus that offset. Days with no history entry
     * give zero counts.
     */
    public final synchronized ArrayList answerHistoryDays() {
        LocalDate currentDate = getCurrentDate();
        JSONObject history = state.optJSONObject("answerHistory");
        kotlin.ranges.LongRange dayOffsets = new kotlin.ranges.LongRange(0, 13);
        ArrayList list = new ArrayList<>(d1.l_2.Z(dayOffsets));
        Iterator iterator = dayOffsets.iterator();
        while (iterator.hasNext()) {
            LocalDate day = currentDate.minusDays(((kotlin.collections.LongIterator) iterator).nextLong());
            JSONObject dayObject = history != null ? history.optJSONObject(day.toString()) : null;
            int reviewAdded = 0;
            int correct = dayObject != null ? dayObject.optInt("correct") : 0;
            int wrong = dayObject != null ? dayObject.optInt("wrong") : 0;
            if (dayObject != null) {
                reviewAdded = dayObject.optInt("reviewAdded");
            }
            list.add(new DailyAnswers(day, correct, wrong, reviewAdded));
        }
        return list;
    }

    public final synchronized void updateManualMode(String mode, GateSettings settings, UsageSnapshot usage) {
        applyMode(this, mode, settings, usage, null, 56);
    }

    /**
     * Returns null while the guide is off. The stored names HOME and STRONG both map to SETUP, and
     * unrecognised names fall back to INTRO.
     */
    public final synchronized FirstRunPhase getFirstRunPhase() {
        if (!isFirstRunGuideShown()) {
            return null;
        }
        String phaseName = state.optString("firstRunPhase");
        if (!Objects.equals(phaseName, "HOME") && !Objects.equals(phaseName, "STRONG")) {
            FirstRunPhase found = null;
            for (FirstRunPhase phase : FirstRunPhase.values()) {
                if (Objects.equals(phase.name(), phaseName)) {
                    found = phase;
                    break;
                }
            }
            return found == null ? FirstRunPhase.INTRO : found;
        }
        return FirstRunPhase.SETUP;
    }

    /**
     * Removes a weekday override, after the same check as saveManualRules. In manual mode the
     * change goes through applyMode with mask 48. In other modes the rules are written directly,
     * so the settings in effect do not change.
     */
    public final synchronized void updateWeekRule(DayOfWeek day, ManualRuleForm ruleForm, UsageSnapshot usage) {
        try {
            if (!windowRules(day).equals(ruleForm)) {
                throw new IllegalArgumentException("\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u540e\u518d\u4fdd\u5b58");
            }
            ManualRules rules = manualRulesOf(this);
            if (!((JSONObject) rules.dayOverrides).has(day.name())) {
                return;
            }
            GateSettings settings = settingsForMode("manual");
            List defaultWindows = (List) rules.defaultWindows;
            JSONObject overrides = new JSONObject(((JSONObject) rules.dayOverrides).toString());
            overrides.remove(day.name());
            ManualRules updated = new ManualRules(defaultWindows, overrides);
            if (Objects.equals(getQuickModeOrManual(), "manual")) {
                applyMode(this, "manual", settings, usage, updated, 48);
            } else {
                updateState(new d1.a_2(11, updated));
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public final synchronized void recordStudyAnswer(AnswerAttempt attempt, String answer, String image) {
        if (isStudyAnalysisEnabled() && isAttemptCurrent(attempt)) {
            updateState(new MultiModeCallback(attempt, answer, image, 8));
        }
    }

    public final synchronized Set getFreePackages() {
        return GateHelpers.stringSet("freePackages", state);
    }

    /**
     * The salt must be 32 lowercase hex characters and the hash 64. Sending the stored pair again
     * is a no-op, checked before the revision, so repeating a reset does not fail. A revision
     * mismatch means the PIN changed in the meantime.
     */
    public final synchronized void resetPin(long authRevision, String salt, String hash) {
        Pattern saltPattern = Pattern.compile("[a-f0-9]{32}");
        if (saltPattern.matcher(salt).matches()) {
            Pattern hashPattern = Pattern.compile("[a-f0-9]{64}");
            if (hashPattern.matcher(hash).matches()) {
                if (Objects.equals(state.optString("pinSalt"), salt) && Objects.equals(state.optString("pinHash"), hash)) {
                    return;
                }
                if (getAuthRevision() != authRevision) {
                    throw new IllegalStateException("\u5bb6\u957f\u5bc6\u7801\u5df2\u53d8\u66f4\uff0c\u8bf7\u91cd\u65b0\u53d1\u8d77\u627e\u56de");
                }
                updateState(new UserRecordUpdater(1, salt, hash));
                return;
            }
        }
        throw new IllegalArgumentException("\u5bc6\u7801\u91cd\u8bbe\u51ed\u636e\u65e0\u6548");
    }

    public final synchronized long getAuthRevision() {
        return state.optLong("authRevision", 0L);
    }

    /**
     * Skipped when the clock is behind. A negative carry becomes 0 in both the carried and floor
     * fields, and quotaRevision is bumped so earlier quota samples can be told apart.
     */
    public final void carryQuotaOver(JSONObject state, long carried) throws JSONException {
        LocalDate currentDate = getCurrentDate();
        if (isDayPast(currentDate)) {
            return;
        }
        state.put("quotaCarried", carried < 0L ? 0L : carried).put("quotaFloor", carried < 0L ? 0L : carried)
                .put("quotaSince", ((Number) clock.invoke()).longValue())
                .put("quotaRevision", state.optLong("quotaRevision") + 1L);
    }

    /**
     * Gathers the ids Dialogs.referencedImageIds and the SnapshotTransform chains report. The
     * sources are the bank, the pending question, the mistakes, the journal's non-empty image
     * entries, the dated banks and the dated mistakes. The sweeps keep everything in this set.
     */
    public final Set collectQuestionIds() throws JSONException {
        JSONArray questions = state.getJSONArray("questions");
        ArrayList list = new ArrayList<>();
        int length = questions.length();
        for (int index = 0; index < length; index++) {
            d1.p_2.b0(Dialogs.referencedImageIds(questions.getJSONObject(index)), list);
        }
        Set set = new LinkedHashSet<>(list);
        JSONObject pendingObject = state.optJSONObject("pending");
        if (pendingObject != null) {
            set.addAll(Dialogs.referencedImageIds(pendingObject));
        }
        JSONObject mistakes = state.optJSONObject("mistakes");
        if (mistakes == null) {
            mistakes = new JSONObject();
        }
        set.addAll(x1.k_2.r0(kotlin.sequences.SequencesKt.flatMapIterable(d1.c_2.f("keys(...)", mistakes), new SnapshotTransform(mistakes, 3))));
        JSONObject journal = state.optJSONObject("studyAnswerJournal");
        Set journalImages;
        if (journal == null) {
            journalImages = Collections.emptySet();
        } else {
            kotlin.sequences.Sequence entries = kotlin.sequences.SequencesKt.flatMap(d1.c_2.f("keys(...)", journal), new SnapshotTransform(journal, 9));
            kotlin.sequences.Sequence images = kotlin.sequences.SequencesKt.flatMap(entries, new monitor.PackageFilter(4, "image"));
            journalImages = x1.k_2.t0(kotlin.sequences.SequencesKt.filter(images, IsNotEmptyFunction.IS_NOT_EMPTY));
        }
        set.addAll(journalImages);
        JSONObject datedBanks = state.optJSONObject("datedBanks");
        if (datedBanks != null) {
            Iterator<String> iterator = datedBanks.keys();
            while (iterator.hasNext()) {
                JSONArray dayQuestions = datedBanks.getJSONObject(iterator.next()).optJSONArray("questions");
                if (dayQuestions == null) {
                    continue;
                }
                int dayLength = dayQuestions.length();
                for (int index = 0; index < dayLength; index++) {
                    set.addAll(Dialogs.referencedImageIds(dayQuestions.getJSONObject(index)));
                }
            }
        }
        JSONObject datedMistakes = state.optJSONObject("datedMistakes");
        if (datedMistakes != null) {
            Iterator<String> iterator = datedMistakes.keys();
            while (iterator.hasNext()) {
                JSONObject dayObject = datedMistakes.getJSONObject(iterator.next());
                JSONObject dayMistakes = dayObject.optJSONObject("mistakes");
                if (dayMistakes == null) {
                    dayMistakes = new JSONObject();
                }
                set.addAll(x1.k_2.r0(kotlin.sequences.SequencesKt.flatMapIterable(d1.c_2.f("keys(...)", dayMistakes), new SnapshotTransform(dayMistakes, 3))));
            }
        }
        return set;
    }

    public final synchronized boolean isAutoReviewMistakes() {
        return state.optBoolean("bankAutoReviewMistakes");
    }

    public final ImageCache getAnswerImages() {
        return answerImages;
    }

    /**
     * Does nothing when the clock is behind. Otherwise it rolls the bank forward, and runs the
     * quota rollover when the stored quotaDay sorts before today. ISO date strings sort in date
     * order, so the text comparison works.
     */
    public final synchronized void refreshDay() {
        LocalDate currentDate = getCurrentDate();
        if (isDayPast(currentDate)) {
            return;
        }
        ensureBankFor(currentDate);
        String quotaDay = state.optString("quotaDay", "");
        String today = currentDate.toString();
        if (quotaDay.compareTo(today) < 0) {
            updateState(new app.quiz.tasks.QuizTaskLambda(17, currentDate, this));
        }
    }

    /**
     * Uses hasRemainingQuestions without re-answer tracking, so questions waiting on re-answers
     * still count as remaining. A day other than the active one always counts as completed.
     */
    public final synchronized boolean isBankCompleted() {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        if (currentDate.equals(getActiveBankDay())) {
            if (hasRemainingQuestions(state, false) || state.optJSONObject("pending") != null) {
                return false;
            }
        }
        return true;
    }

    public final synchronized boolean hasPin() {
        return state.has("pinHash");
    }

    /**
     * Runs only if some book has chapters. It gathers every catalog id in state that has no topic
     * and no hint. Then it walks books, chapters and topics, giving each id the name of the first
     * topic that lists it as element 0 of an entry. Names are passed through y1.i_2.E0 and
     * y1.i_2.C0 with 200, and empty results are skipped.
     */
    public final synchronized void attachCatalogTopicHints(JSONObject directory) throws JSONException {
        ArrayList books = Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(directory, "books"));
        if (!books.isEmpty()) {
            int size = books.size();
            int index = 0;
            while (index < size) {
                Object book = books.get(index);
                index++;
                if (Dialogs.arrayOrEmpty((JSONObject) book, "chapters").length() > 0) {
                    JSONObject catalogTopicHints = state.optJSONObject("catalogTopicHints");
                    LinkedHashSet remainingIds = new LinkedHashSet<>();
                    ArrayList questions = Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(state, "questions"));
                    int questionCount = questions.size();
                    int questionIndex = 0;
                    while (questionIndex < questionCount) {
                        Object question = questions.get(questionIndex);
                        questionIndex++;
                        collectCatalogTopic(catalogTopicHints, remainingIds, (JSONObject) question);
                    }
                    collectMistakeTopics(catalogTopicHints, remainingIds, state);
                    JSONObject pendingObject = state.optJSONObject("pending");
                    if (pendingObject != null) {
                        collectCatalogTopic(catalogTopicHints, remainingIds, pendingObject);
                    }
                    JSONObject datedBanks = state.optJSONObject("datedBanks");
                    if (datedBanks != null) {
                        Iterator<String> iterator = datedBanks.keys();
                        while (iterator.hasNext()) {
                            JSONObject dayBank = datedBanks.getJSONObject(iterator.next());
                            ArrayList dayQuestions = Dialogs.toJsonObjectList(
                                    Dialogs.arrayOrEmpty(dayBank, "questions"));
                            int dayCount = dayQuestions.size();
                            int dayIndex = 0;
                            while (dayIndex < dayCount) {
                                Object question = dayQuestions.get(dayIndex);
                                dayIndex++;
                                collectCatalogTopic(catalogTopicHints, remainingIds, (JSONObject) question);
                            }
                        }
                    }
                    JSONObject datedMistakes = state.optJSONObject("datedMistakes");
                    if (datedMistakes != null) {
                        Iterator<String> iterator = datedMistakes.keys();
                        while (iterator.hasNext()) {
                            JSONObject dayObject = datedMistakes.getJSONObject(iterator.next());
                            collectMistakeTopics(catalogTopicHints, remainingIds, dayObject);
                        }
                    }
                    if (remainingIds.isEmpty()) {
                        return;
                    }
                    JSONObject newHints = new JSONObject();
                    int bookCount = books.size();
                    int bookIndex = 0;
                    while (bookIndex < bookCount) {
                        Object bookObject = books.get(bookIndex);
                        bookIndex++;
                        ArrayList chapters = Dialogs.toJsonObjectList(
                                Dialogs.arrayOrEmpty((JSONObject) bookObject, "chapters"));
                        int chapterCount = chapters.size();
                        int chapterIndex = 0;
                        while (chapterIndex < chapterCount) {
                            Object chapter = chapters.get(chapterIndex);
                            chapterIndex++;
                            ArrayList topics = Dialogs.toJsonObjectList(
                                    Dialogs.arrayOrEmpty((JSONObject) chapter, "topics"));
                            int topicCount = topics.size();
                            int topicIndex = 0;
                            while (topicIndex < topicCount) {
                                JSONObject topic = (JSONObject) topics.get(topicIndex);
                                topicIndex++;
                                String name = topic.optString("name");
                                String topicName = y1.i_2.C0(200, y1.i_2.E0(name).toString());
                                if (topicName.length() == 0) {
                                    continue;
                                }
                                JSONArray topicQuestions = Dialogs.arrayOrEmpty(topic, "questions");
                                int length = topicQuestions.length();
                                for (int entryIndex = 0; entryIndex < length; entryIndex++) {
                                    JSONArray entry = topicQuestions.optJSONArray(entryIndex);
                                    String catalogId = entry != null ? entry.optString(0) : null;
                                    if (catalogId == null) {
                                        catalogId = "";
                                    }
                                    // remove returns true only once per id, so an earlier topic
                                    // keeps the id even if a later topic lists it too.
                                    if (remainingIds.remove(catalogId)) {
                                        newHints.put(catalogId, topicName);
                                    }
                                }
                            }
                        }
                    }
                    // Nothing is written when no missing id was found in the directory.
                    if (newHints.length() == 0) {
                        return;
                    }
                    updateState(new SnapshotTransform(newHints, 6));
                    return;
                }
            }
        }
    }

    public final synchronized boolean hasDayRule(DayOfWeek day) {
        return ((JSONObject) manualRulesOf(this).dayOverrides).has(day.name());
    }

    /**
     * The questions are cloned before hints are added, so the payload never changes state.
     * readOnly repeats the isDayWithinRange test, without the rollover, since ensureBankFor has
     * already run above.
     */
    public final JSONObject buildDayPayload(LocalDate day) throws JSONException {
        synchronized (this) {
            LocalDate today = getCurrentDate();
            ensureBankFor(today);
            JSONObject dayBank = getBankForDay(day);
            JSONArray questions = dayBank.optJSONArray("questions");
            String arrayJson;
            if (questions == null || (arrayJson = questions.toString()) == null) {
                arrayJson = "[]";
            }
            JSONArray clonedQuestions = new JSONArray(arrayJson);
            ArrayList questionList = Dialogs.toJsonObjectList(clonedQuestions);
            int size = questionList.size();
            int index = 0;
            while (index < size) {
                JSONObject question = (JSONObject) questionList.get(index);
                index++;
                String hint = catalogTopicHintFor(question);
                if (hint.length() <= 0) {
                    hint = null;
                }
                if (hint != null) {
                    question.put("catalogTopicHint", hint);
                }
            }
            JSONArray correctIds = new JSONArray(d1.k_2.u0(GateHelpers.stringSet("correctQuestionIds", getBankForDay(day))));
            JSONArray wrongIds = new JSONArray(d1.k_2.u0(wrongIdsFor(state, day)));
            return new JSONObject().put("questions", clonedQuestions)
                    .put("correctIds", correctIds)
                    .put("wrongIds", wrongIds)
                    .put("corrections", new JSONObject(autoReviewLinksOf(dayBank).toString()))
                    .put("reanswers", getReanswerStates(dayBank))
                    .put("interval", currentSettings().interval)
                    .put("roundSize", currentSettings().roundSize)
                    .put("revision", dayBank.optLong("revision"))
                    .put("bankCompleted", day.equals(today) && isBankCompleted())
                    .put("day", day.toString())
                    .put("today", today.toString())
                    .put("readOnly", !(day.compareTo(today) >= 0 && day.compareTo(getActiveBankDay()) >= 0))
                    .put("calendarStatus", calendarStatus(today));
        }
    }

    /**
     * The active day returns the live state object itself, so callers that edit it edit state
     * directly. An unknown day returns a detached empty object.
     */
    public final JSONObject getBankForDay(LocalDate day) {
        if (Objects.equals(day, getActiveBankDay())) {
            return state;
        }
        JSONObject datedBanks = state.optJSONObject("datedBanks");
        if (datedBanks != null) {
            JSONObject bank = datedBanks.optJSONObject(day.toString());
            if (bank != null) {
                return bank;
            }
        }
        return new JSONObject();
    }

    /**
     * The attempt stays current only if every value it captured in submitAttempt still matches,
     * and it is still the recorded pending attempt.
     */
    public final synchronized boolean isAttemptCurrent(AnswerAttempt attempt) {
        return pendingAttempt == attempt && attempt.day.equals(getCurrentDate())
                && attempt.bankRevision == getBankRevision(attempt.day)
                && attempt.roundRevision == getRoundRevision()
                && attempt.mode.equals(getQuickModeOrManual())
                && attempt.settings.equals(currentSettings())
                && attempt.autoReview == isAutoReviewMistakes()
                && attempt.reanswerLimit == getReanswerLimit();
    }

    public final synchronized String getRemoteBankResult(String owner, long seq) {
        JSONObject receipt = state.optJSONObject("remoteBankReceipt");
        if (receipt == null) {
            return null;
        }
        String result = receipt.optString("result");
        // Returns the result only when both the owner and the sequence number match the stored
        // receipt.
        return Objects.equals(receipt.optString("owner"), owner) && receipt.optLong("seq") == seq ? result : null;
    }

    /**
     * Being correct takes precedence over being wrong, and submitted is the sum of the two. For
     * example, 10 questions with 4 correct and 3 wrong give submitted 7 out of total 10.
     */
    public final synchronized JSONObject dayProgressSummary(LocalDate day) throws JSONException {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        JSONObject bank = getBankForDay(day);
        JSONArray questions = bank.optJSONArray("questions");
        if (questions == null) {
            questions = new JSONArray();
        }
        Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
        Set wrongIds = wrongIdsFor(state, day);
        int length = questions.length();
        int correctCount = 0;
        int wrongCount = 0;
        for (int index = 0; index < length; index++) {
            String id = questions.getJSONObject(index).getString("id");
            if (correctIds.contains(id)) {
                correctCount++;
            } else if (wrongIds.contains(id)) {
                wrongCount++;
            }
        }
        return new JSONObject().put("total", questions.length()).put("submitted", correctCount + wrongCount)
                .put("correct", correctCount).put("wrong", wrongCount);
    }

    public final synchronized ManualRuleForm windowRules(DayOfWeek day) {
        ManualRules rules = manualRulesOf(this);
        GateSettings settings = rules.settingsFor(settingsForMode("manual"), day);
        // A null day returns the default windows, with settings resolved for a null weekday by
        // ManualRules.settingsFor.
        List windows = day == null ? (List) rules.defaultWindows : rules.windowsFor(day);
        return new ManualRuleForm(settings, windows);
    }

    /**
     * Drops the pending question and picks the next one, but only if any remain. Otherwise pending
     * stays absent.
     */
    public final void skipPendingAndAdvance(JSONObject state) {
        state.remove("pending");
        if (hasRemainingQuestions(state, true)) {
            advanceToNextPending(state);
        }
    }

    /**
     * True when the bank's question list holds this id, so the pending question was drawn from the
     * bank (review questions are not in it).
     */
    public static boolean pendingUsesBank(String id, JSONObject state) throws JSONException {
        JSONArray questions = state.optJSONArray("questions");
        if (questions != null) {
            for (int index = 0; index < questions.length(); index++) {
                if (Objects.equals(questions.getJSONObject(index).optString("id"), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final synchronized int getReanswerLimit() {
        return i0.k_2.s(state.optInt("bankReanswerLimit", 1), 1, 3);
    }

    public final synchronized long getBankRevision(LocalDate day) {
        LocalDate currentDate = getCurrentDate();
        ensureBankFor(currentDate);
        return getBankForDay(day).optLong("revision");
    }

    public final synchronized WeekSchedule buildWeeklySchedule() {
        ManualRules rules = manualRulesOf(this);
        DayOfWeek[] days = DayOfWeek.values();
        WeekSchedule weekSchedule = WeekSchedule.EMPTY;
        for (DayOfWeek day : days) {
            weekSchedule = weekSchedule.withDay(day, rules.windowsFor(day));
        }
        return weekSchedule;
    }

    /**
     * A day is not past only when it is on or after the active bank day and its ISO text is not
     * before quotaDay. Either condition failing means the clock has gone back.
     */
    public final boolean isDayPast(LocalDate day) {
        if (day.compareTo(getActiveBankDay()) >= 0) {
            String dayText = day.toString();
            String quotaDay = state.optString("quotaDay");
            if (dayText.compareTo(quotaDay) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A null day reads the top-level mistakes. Any other day reads its dated mistakes without
     * creating them. Origin ids from the bank override those from the mistakes map. Records that
     * gain a hint are replaced by copies, so source objects are not changed.
     */
    public final synchronized JSONObject getBankPayload(LocalDate day) throws JSONException {
        JSONObject source = day == null ? state : getDatedMistakes(day, state, false);
        LinkedHashMap mistakeOrigins = GateHelpers.originMistakeIds(state);
        LinkedHashMap bankOrigins = originMistakeIdMap(day == null ? state : getBankForDay(day));
        LinkedHashMap origins = new LinkedHashMap<>(mistakeOrigins);
        origins.putAll(bankOrigins);
        JSONObject payload = GateHelpers.recordsPayload(source, origins).put("bankCompleted", isBankCompleted());
        JSONArray records = payload.getJSONArray("records");
        int length = records.length();
        for (int index = 0; index < length; index++) {
            JSONObject record = records.getJSONObject(index);
            JSONObject question = record.getJSONObject("question");
            String hint = catalogTopicHintFor(question);
            if (hint.length() <= 0) {
                hint = null;
            }
            if (hint != null) {
                JSONObject copy = new JSONObject(record.toString());
                copy.getJSONObject("question").put("catalogTopicHint", hint);
                records.put(index, copy);
            }
        }
        return payload;
    }

    /**
     * Refuses to run while the clock is behind. It forces a fresh sample, and if reading the day's
     * usage fails it records 0 instead of aborting.
     */
    public final synchronized void captureUsage() {
        LocalDate currentDate = getCurrentDate();
        if (isDayPast(currentDate)) {
            throw new IllegalArgumentException("\u8bf7\u5148\u6062\u590d\u6b63\u786e\u7684\u7cfb\u7edf\u65e5\u671f\u548c\u65f6\u533a");
        }
        refreshUsage(true);
        long usedMillis;
        try {
            usedMillis = getUsageMillisOn(currentDate);
        } catch (Throwable error) {
            usedMillis = 0L;
        }
        updateState(new RevisionUpdater(currentDate, this, usedMillis, 0));
    }

    /**
     * Only manual-grading questions can take this path. The returned attempt holds the revisions,
     * mode, settings and policy that isAttemptCurrent later compares, and it replaces any earlier
     * pending attempt.
     */
    public final synchronized AnswerAttempt submitAttempt(LocalDate date, QuizQuestion question) {
        if (!question.aiGrade) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        LocalDate day = date == null ? getCurrentDate() : date;
        QuizQuestion current;
        if (date == null) {
            current = getPendingQuestion();
        } else {
            current = questionAfter(day, question.id);
        }
        if (!Objects.equals(day, getCurrentDate()) || !Objects.equals(current, question)) {
            throw new StaleQuizException();
        }
        if (!canSubmit(date != null)) {
            throw new IllegalArgumentException("\u5f53\u524d\u65e0\u6cd5\u63d0\u4ea4");
        }
        boolean fromHistory = date != null;
        long bankRevision = getBankRevision(day);
        long roundRevision = getRoundRevision();
        String mode = getQuickModeOrManual();
        GateSettings settings = currentSettings();
        boolean autoReview = isAutoReviewMistakes();
        int reanswerLimit = getReanswerLimit();
        return pendingAttempt = new AnswerAttempt(question, day, fromHistory, bankRevision, roundRevision, mode,
                settings, autoReview, reanswerLimit);
    }

    public final synchronized JSONArray datedMistakesArray() {
        JSONObject datedMistakes = state.optJSONObject("datedMistakes");
        if (datedMistakes == null) {
            return new JSONArray();
        }
        Iterator<String> iterator = datedMistakes.keys();
        kotlin.sequences.Sequence dayKeys = x1.k_2.m0(iterator);
        // Keeps the day keys that SnapshotTransform with code 5 accepts, then maps them through
        // SequencesKt.sortedDescending into the array.
        kotlin.sequences.Sequence filtered = kotlin.sequences.SequencesKt.filter(dayKeys, new SnapshotTransform(datedMistakes, 5));
        List list = x1.k_2.r0(kotlin.sequences.SequencesKt.sortedDescending(filtered));
        return new JSONArray(list);
    }

    public final int getBootCount() {
        ValueHolder holder = clockSource;
        if (holder != null) {
            return holder.value;
        }
        return 0;
    }

    /**
     * Future days are "scheduled". A past or current day is "complete" only if every question, or
     * its linked copy, is correct. Days without questions are left out.
     */
    public final JSONObject calendarStatus(LocalDate today) throws JSONException {
        JSONObject result = new JSONObject();
        LocalDate activeDay = getActiveBankDay();
        JSONObject datedBanks = state.optJSONObject("datedBanks");
        Iterator<String> keys;
        Set datedDays;
        if (datedBanks != null && (keys = datedBanks.keys()) != null) {
            datedDays = x1.k_2.t0(x1.k_2.n0(x1.k_2.m0(keys), LocalDateParser.parser));
        } else {
            datedDays = null;
        }
        for (LocalDate day : (LinkedHashSet<LocalDate>) d1.b0_2.c0(datedDays == null ? Collections.emptySet() : datedDays,
                activeDay)) {
            JSONObject bank = getBankForDay(day);
            JSONArray questions = bank.optJSONArray("questions");
            if (questions == null || questions.length() == 0) {
                continue;
            }
            String status;
            if (day.compareTo(today) > 0) {
                status = "scheduled";
            } else {
                Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
                JSONObject links = autoReviewLinksOf(bank);
                status = "complete";
                int length = questions.length();
                for (int index = 0; index < length; index++) {
                    String id = questions.getJSONObject(index).getString("id");
                    if (!correctIds.contains(id) && !correctIds.contains(links.optString(id))) {
                        status = "pending";
                        break;
                    }
                }
            }
            result.put(day.toString(), status);
        }
        return result;
    }

    /**
     * Offers a deferral only before anything is answered in the round, with a pending question,
     * deferrals left and enough window time for a full interval. Returns null when every
     * merged-queue question is already in the queue. The last value is the deferrals left; for
     * example, a limit of 3 with 1 used gives 2.
     */
    public final synchronized RoundChoice remainingRoundSize(Long remainingMillis) {
        try {
            GateSettings settings = currentSettings();
            int deferredUsed = state.optInt("deferredUsed");
            long roundDurationMillis = settings.interval * 60000L;
            if (isEnabled() && settings.allowDeferredAnswers && settings.interval > 0
                    && deferredUsed < settings.dailyDeferrals && getRoundAnswered() == 0
                    && !state.optBoolean("acceptedRoundChoice") && getPendingQuestion() != null
                    && (remainingMillis == null || remainingMillis > roundDurationMillis)
                    && hasUnusedWindowTime(roundDurationMillis)) {
                Set queue = mergeWithPending(settings, getDeferredIds(this));
                Iterator iterator = mergedQueue(state).iterator();
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }
                } while (queue.contains(((JSONObject) iterator.next()).getString("id")));
                return new RoundChoice(getRoundRevision(), queue, settings.dailyDeferrals - deferredUsed);
            }
            return null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * The unchecked generic cast lets a checked exception leave methods that do not declare it.
     * The method never returns; the RuntimeException return type only lets callers write throw
     * sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Cleared by QuotaCalculator.computeUsage once a fresh quota sample is taken.
    public boolean quotaStale;

    public final void setQuotaStale(boolean stale) {
        quotaStale = stale;
    }

    // The old "requireAllCorrect" flag now lives on as playUnlock ALL (QuizProfileUpdater's name).
    public static boolean requiresAllCorrect(JSONObject state) {
        return GateHelpers.settingsOf(state).playUnlock == UnlockMode.ALL;
    }
}
