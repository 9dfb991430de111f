/*
 * Bundles up to five untyped arguments with a kind, so one Function0 can carry one of four jobs
 * chosen in invoke. Kind 0 adds a time range to a list and re-renders the parent-rules window
 * list. Kinds 1 and 2 post a QuizUpdateTask to the handler of a QuizActivity or a LorreVelOverlay.
 * Any other kind applies a remote move or append command to the stored question bank for a day,
 * under the store's lock, and returns a result string or null; the first three return Unit. What
 * first to fifth must hold depends on kind, in the order each branch casts them.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.QuizActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.lorrevel.ui.AiCommentPanel;
import kotlin.jvm.internal.Intrinsics;

public final class QuestionTask implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Arguments are cast only when invoke runs, so a wrong type or order surfaces there as
     * ClassCastException, not here.
     */
    public QuestionTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    List items = (List) this.first;
                    TextRange value = (TextRange) this.second;
                    TextView bucketText = (TextView) this.third;
                    LinearLayout box = (LinearLayout) this.fourth;
                    ParentRulesActivity activity = (ParentRulesActivity) this.fifth;
                    // The range is added before rendering so that renderTimeWindows draws the list
                    // including it.
                    items.add(value);
                    ParentRulesActivity.renderTimeWindows(bucketText, box, items, activity);
                    break;
                }
                case 1: {
                    QuizActivity activity = (QuizActivity) this.first;
                    AnswerAttempt v = (AnswerAttempt) this.second;
                    TutorRepository q = (TutorRepository) this.third;
                    AiSnapshot aiSnapshot = (AiSnapshot) this.fourth;
                    AiCommentPanel y = (AiCommentPanel) this.fifth;
                    // Only posts the work; the QuizUpdateTask, built with mode 0 for the activity,
                    // runs later when the handler processes it.
                    activity.handler.post(new QuizUpdateTask(activity, v, q, aiSnapshot, y, 0));
                    break;
                }
                case 2: {
                    LorreVelOverlay overlay = (LorreVelOverlay) this.first;
                    AnswerAttempt v2 = (AnswerAttempt) this.second;
                    TutorRepository q2 = (TutorRepository) this.third;
                    AiSnapshot aiSnapshot2 = (AiSnapshot) this.fourth;
                    AiCommentPanel y2 = (AiCommentPanel) this.fifth;
                    overlay.mainHandler.post(new QuizUpdateTask(overlay, v2, q2, aiSnapshot2, y2, 1));
                    break;
                }
                default: {
                    RemoteBankCommand command = (RemoteBankCommand) this.first;
                    SyncManager manager = (SyncManager) this.second;
                    String issuedBy = (String) this.third;
                    Map bodiesByFile = (Map) this.fourth;
                    kotlin.jvm.internal.Ref.ObjectRef bodyError = (kotlin.jvm.internal.Ref.ObjectRef) this.fifth;
                    Object obj = null;
                    // A command for today is not applied while QuizActivity.isActive is set;
                    // invoke then returns null and writes no receipt.
                    if (command.day.equals(manager.getStore().getCurrentDate())) {
                        if (QuizActivity.isActive) {
                            return obj;
                        }
                    }
                    LorreVel store = manager.getStore();
                    String error = (String) bodyError.element;
                    // Locking the store keeps any other block that locks the same store from
                    // running between the lookup of an earlier result and the writes below; an
                    // existing result for this owner and sequence is returned as it stands.
                    synchronized (store) {
                        String existing = store.getRemoteBankResult(issuedBy, command.sequence);
                        if (existing != null) {
                            obj = existing;
                        } else {
                            LocalDate localDate = command.day;
                            // Receipt entry keyed by issuing owner and sequence number; every
                            // outcome recorded below is passed with it.
                            JSONObject entry = new JSONObject().put("owner", issuedBy).put("seq", command.sequence);
                            // Days outside the store's range are rejected as expired before the
                            // bank is read.
                            if (!store.isDayWithinRange(localDate)) {
                                obj = "expired";
                                LorreVel.applyReceipt(store, entry, "expired");
                            } else {
                                JSONObject bank = store.getBankForDay(localDate);
                                ArrayList questions = d1.k_2.C0(Dialogs.toJsonObjectList(Dialogs.arrayOrEmpty(bank, "questions")));
                                // Any type other than append is handled as a move of the question
                                // with catalog id command.id next to the one with command.anchor.
                                if (!Intrinsics.areEqual(command.type, "append")) {
                                    int sourceIndex = -1;
                                    for (int k = 0; k < questions.size(); k++) {
                                        if (Intrinsics.areEqual(LorreVel.catalogIdOf((JSONObject) questions.get(k)), command.id)) {
                                            sourceIndex = k;
                                            break;
                                        }
                                    }
                                    if (sourceIndex < 0) {
                                        LorreVel.applyReceipt(store, entry, "missing-source");
                                        return "missing-source";
                                    }
                                    int anchorIndex = -1;
                                    for (int k = 0; k < questions.size(); k++) {
                                        if (Intrinsics.areEqual(LorreVel.catalogIdOf((JSONObject) questions.get(k)), command.anchor)) {
                                            anchorIndex = k;
                                            break;
                                        }
                                    }
                                    if (anchorIndex < 0) {
                                        LorreVel.applyReceipt(store, entry, "missing-anchor");
                                        return "missing-anchor";
                                    }
                                    // When bankReanswerCounts is absent, no question counts as
                                    // re-answered and the move goes ahead.
                                    JSONObject jreanswer = bank.optJSONObject("bankReanswerCounts");
                                    List pair = d1.j_2.Z(new JSONObject[]{(JSONObject) questions.get(sourceIndex),
                                            (JSONObject) questions.get(anchorIndex)});
                                    // Questions that were already re-answered are not moved.
                                    for (Object o : pair) {
                                        JSONObject question = (JSONObject) o;
                                        if (jreanswer != null && jreanswer.has(question.getString("id"))) {
                                            LorreVel.applyReceipt(store, entry, "review");
                                            return "review";
                                        }
                                    }
                                    // The anchor is searched again after removal because removing
                                    // the source shifts later indexes. Example: [A,B,C,D], move A
                                    // after C: source 0, anchor 2; after removal [B,C,D] the
                                    // anchor is at 1, so A goes in at 2, giving [B,C,A,D].
                                    JSONObject sourceQ = (JSONObject) questions.remove(sourceIndex);
                                    int target = -1;
                                    for (int k = 0; k < questions.size(); k++) {
                                        if (Intrinsics.areEqual(LorreVel.catalogIdOf((JSONObject) questions.get(k)), command.anchor)) {
                                            target = k;
                                            break;
                                        }
                                    }
                                    // Position "after" inserts just past the anchor; any other
                                    // value inserts at the anchor's index, ahead of it.
                                    questions.add(target + (command.position.equals("after") ? 1 : 0), sourceQ);
                                } else {
                                    // Append path: ids already in the bank are not added again,
                                    // and questions whose catalog id is null are left out of the
                                    // present set.
                                    ArrayList presentIdList = new ArrayList();
                                    for (Object o : questions) {
                                        String catalogId = LorreVel.catalogIdOf((JSONObject) o);
                                        if (catalogId != null) {
                                            presentIdList.add(catalogId);
                                        }
                                    }
                                    Set presentIds = d1.k_2.E0(presentIdList);
                                    ArrayList ids = command.ids;
                                    ArrayList missing = new ArrayList();
                                    for (Object o : ids) {
                                        if (!presentIds.contains((String) o)) {
                                            missing.add(o);
                                        }
                                    }
                                    // Nothing left to add counts as applied and is recorded
                                    // without rewriting the bank.
                                    if (missing.isEmpty()) {
                                        LorreVel.applyReceipt(store, entry, "applied");
                                        return "applied";
                                    }
                                    // An error carried in with the bodies becomes the result, but
                                    // only when some id is still missing.
                                    if (error != null) {
                                        LorreVel.applyReceipt(store, entry, error);
                                        return error;
                                    }
                                    // Every missing question needs a body before anything is appended.
                                    for (Object o : missing) {
                                        // If any missing id has no body, null is returned with no
                                        // receipt and the bank unchanged.
                                        if (!bodiesByFile.containsKey((String) o)) {
                                            return obj;
                                        }
                                    }
                                    ArrayList mutableList = new ArrayList(d1.l_2.Z(missing));
                                    for (Object o : missing) {
                                        // New questions go after the existing ones, in the order
                                        // the missing ids appear in command.ids.
                                        mutableList.add(((QuizQuestion) d1.y.Z((String) o, bodiesByFile)).toJson());
                                    }
                                    questions.addAll(mutableList);
                                }
                                try {
                                    // Move and append both end here; the update handed on holds
                                    // the questions array, and the entry is passed marked as
                                    // applied.
                                    JSONObject updated = new JSONObject().put("questions", new JSONArray(questions));
                                    LorreVel.applyBankUpdate(store, updated, localDate, entry.put("result", "applied"), null, 8);
                                    obj = "applied";
                                } catch (IllegalArgumentException invalid) {
                                    obj = "invalid";
                                    LorreVel.applyReceipt(store, entry, "invalid");
                                }
                            }
                        }
                    }
                    return obj;
                }
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any Throwable, including the checked JSONException that put can throw, leaves invoke
            // as the same object, not wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
