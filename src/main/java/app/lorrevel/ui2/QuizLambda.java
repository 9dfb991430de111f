/*
 * One Function1 serves four unrelated callbacks, selected by the caseIndex each constructor sets
 * and backed by seven Object slots. Cases 0 and 1 take an AI reply string and hand it, with the
 * captured quiz objects, to a DelayedUpdate on the UI thread, through the activity or through the
 * overlay's handler. Case 2 turns a GateSettings draft into an updated copy read from the penalty
 * form. Case 3 maps a question index to a pair of that index and a selected flag, or to null to
 * skip the question.
 */
package app.lorrevel.ui2;

import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import app.velbetra.android.lorrevel.QuizActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;

import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

import app.lorrevel.ui.AiCommentPanel;

public final class QuizLambda implements Function1 {
    /**
     * invoke casts each slot back to the type its case expects, so the constructor that fills the
     * slots must be the one matching caseIndex, or a ClassCastException follows.
     */
    public final int caseIndex;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    public final Object sixth;
    public final Object seventh;

    /**
     * Case 0 posts the reply string to a DelayedUpdate on the activity's UI thread.
     */
    public QuizLambda(QuizActivity activity, AnswerAttempt sheet, StreamBuffer card, TutorRepository hintPanel, AiSnapshot request,
            QuizQuestion progress, AiCommentPanel session) {
        this.caseIndex = 0;
        this.first = activity;
        this.second = sheet;
        this.third = card;
        this.fourth = hintPanel;
        this.fifth = request;
        this.sixth = progress;
        this.seventh = session;
    }

    public QuizLambda(androidx.appcompat.widget.SwitchCompat switchView, List penaltyTypes, Spinner typeSpinner, QuizHomeActivity activity,
            EditText minutesInput, EditText fixedInput, GateSettings settings, EditText deductInput) {
        this.caseIndex = 2;
        this.first = switchView;
        this.second = penaltyTypes;
        this.third = typeSpinner;
        this.fourth = minutesInput;
        this.fifth = fixedInput;
        this.sixth = settings;
        this.seventh = deductInput;
    }

    /**
     * In case 3, answered is queried with has(id), stats is passed with the id to the LorreVel
     * helpers, and the three sets hold question ids.
     */
    public QuizLambda(JSONArray questions, UnlockMode filter, JSONObject answered, Set seenIds, LorreVel gate,
            JSONObject stats, Set pinnedIds, Set retryIds) {
        this.caseIndex = 3;
        this.first = questions;
        this.second = filter;
        this.third = answered;
        this.fourth = seenIds;
        this.fifth = stats;
        this.sixth = pinnedIds;
        this.seventh = retryIds;
    }

    /**
     * Parameters arrive in a different order from constructor 0 but go into the same slots, so
     * both reply cases read hintPanel from fourth, request from fifth and progress from sixth.
     */
    public QuizLambda(LorreVelOverlay overlay, AnswerAttempt sheet, StreamBuffer card, QuizQuestion progress,
            TutorRepository hintPanel, AiSnapshot request, AiCommentPanel session) {
        this.caseIndex = 1;
        this.first = overlay;
        this.second = sheet;
        this.third = card;
        this.sixth = progress;
        this.fourth = hintPanel;
        this.fifth = request;
        this.seventh = session;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // Every Throwable, unchecked ones included, passes through this catch unchanged, so
        // callers see the original exception type.
        try {
            int caseIndex = this.caseIndex;
            Unit unit = Unit.INSTANCE;
            Object seventh = this.seventh;
            Object sixth = this.sixth;
            Object fifth = this.fifth;
            Object fourth = this.fourth;
            Object third = this.third;
            Object second = this.second;
            Object first = this.first;
            switch (caseIndex) {
                case 0:
                    {
                        QuizActivity activity = (QuizActivity) first;
                        AnswerAttempt sheet = (AnswerAttempt) second;
                        StreamBuffer card = (StreamBuffer) third;
                        TutorRepository hintPanel = (TutorRepository) fourth;
                        AiSnapshot request = (AiSnapshot) fifth;
                        QuizQuestion progress = (QuizQuestion) sixth;
                        AiCommentPanel session = (AiCommentPanel) seventh;
                        // obj must be the reply String; any other type throws ClassCastException.
                        String reply = (String) obj;
                        QuizActivity target;
                        (target = activity).runOnUiThread(new DelayedUpdate(target, sheet, card, hintPanel, request, progress, session, reply));
                        return unit;
                    }
                case 1:
                    {
                        LorreVelOverlay overlay = (LorreVelOverlay) first;
                        AnswerAttempt sheet = (AnswerAttempt) second;
                        StreamBuffer card = (StreamBuffer) third;
                        QuizQuestion progress = (QuizQuestion) sixth;
                        TutorRepository hintPanel = (TutorRepository) fourth;
                        AiSnapshot request = (AiSnapshot) fifth;
                        AiCommentPanel session = (AiCommentPanel) seventh;
                        String reply = (String) obj;
                        // Unlike case 0, Handler.post always queues the update, even when invoke
                        // is already on the handler's thread.
                        overlay.mainHandler.post(new DelayedUpdate(overlay, sheet, card, progress, hintPanel, request, session, reply));
                        return unit;
                    }
                case 2:
                    {
                        CompoundButton button = (androidx.appcompat.widget.SwitchCompat) first;
                        List penaltyTypes = (List) second;
                        AdapterView typeSpinner = (Spinner) third;
                        EditText minutesInput = (EditText) fourth;
                        EditText fixedInput = (EditText) fifth;
                        GateSettings settings = (GateSettings) sixth;
                        EditText deductInput = (EditText) seventh;
                        GateSettings draft = (GateSettings) obj;
                        int none = QuizHomeActivity.NONE;
                        // A null draft throws here, before any field is read.
                        Intrinsics.checkNotNullParameter(draft, "draft");
                        GateSettings updated;
                        // With the switch off the draft is copied without reading any form field;
                        // only the enabled branch reads the inputs and the spinner.
                        if (!button.isChecked()) {
                            updated = GateSettings.copy(draft, 0, 0, 0, 0, null, 0, false, null, false, 0, null, 0, false, 0, false, 0,
                                    122879);
                        } else {
                            // The spinner position indexes penaltyTypes directly, so the list must
                            // follow the spinner's item order; with no selection the position is
                            // -1 and get throws IndexOutOfBoundsException.
                            String type = (String) penaltyTypes.get(typeSpinner.getSelectedItemPosition());
                            // Fixed amount and deduct minutes are read from their inputs only for
                            // the matching type; otherwise they come from settings, not draft. For
                            // example, type "deduct" reads deductInput and takes
                            // settings.penaltyMinutes.
                            updated = GateSettings.copy(draft, 0, 0, 0, QuizHomeActivity.parseIntInput(minutesInput), type,
                                    Intrinsics.areEqual(type, "fixed") ? QuizHomeActivity.parseIntInput(fixedInput) : settings.penaltyMinutes, false, null, false, 0, null,
                                    0, true, Intrinsics.areEqual(type, "deduct") ? QuizHomeActivity.parseIntInput(deductInput) : settings.penaltyDeductMinutes, false, 0, 106439);
                        }
                        return updated;
                    }
                default:
                    {
                        JSONArray questions = (JSONArray) first;
                        UnlockMode filter = (UnlockMode) second;
                        JSONObject answered = (JSONObject) third;
                        Set seenIds = (Set) fourth;
                        JSONObject stats = (JSONObject) fifth;
                        Set pinnedIds = (Set) sixth;
                        Set retryIds = (Set) seventh;
                        // obj is the question's position in questions.
                        Integer index = (Integer) obj;
                        // getJSONObject and getString throw JSONException for an index out of
                        // range or a question without an id.
                        JSONObject question = questions.getJSONObject(index);
                        String id = question.getString("id");
                        UnlockMode newOnly = UnlockMode.NEW;
                        // The NEW filter drops any question with a non-empty originMistakeId;
                        // optString gives an empty string when the key is missing, so such
                        // questions stay.
                        if (filter == newOnly) {
                            String originMistakeId = question.optString("originMistakeId");
                            Intrinsics.checkNotNullExpressionValue(originMistakeId, "optString(...)");
                            if (originMistakeId.length() > 0) {
                                return null;
                            }
                        }
                        // The ALL filter drops questions already in answered; every other filter
                        // keeps them.
                        if (filter != UnlockMode.ALL || !answered.has(id)) {
                            // seen is 1 when the id is in seenIds or in answered.
                            int seen = !seenIds.contains(id) && !answered.has(id) ? 0 : 1;
                            Intrinsics.checkNotNull(id);
                            // open is 1 when a reanswer count exists and its limit is not yet
                            // reached; pending is 1 only when more than zero retries remain, with
                            // a null count treated as 0.
                            int open = LorreVel.getReanswerCount(id, stats) != null && !LorreVel.isReanswerLimitReached(id, stats) ? 1 : 0;
                            Integer pendingCount = LorreVel.getRetryRemaining(id, stats);
                            int pending = (pendingCount != null ? pendingCount.intValue() : 0) > 0 ? 1 : 0;
                            // Pinned and retry ids are always selected; otherwise a question is
                            // selected only when seen, with no retries pending, and either the
                            // filter is NEW or it is not open. For example, a seen question with
                            // open 1 and pending 0 is selected under NEW but not under ALL.
                            Boolean selected = pinnedIds.contains(id) || retryIds.contains(id)
                                    || seen != 0 && pending == 0 && (filter == newOnly || open == 0);
                            return new Pair(index, selected);
                        }
                        return null;
                    }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) from invoke without wrapping them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
