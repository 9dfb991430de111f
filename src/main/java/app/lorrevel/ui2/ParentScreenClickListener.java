/*
 * Handles clicks for two parent screens. The branch comes from the mode fixed at construction, and
 * the untyped primary, secondary, tertiary and view fields are cast to what that branch expects.
 * Mode 0 serves the schedule dialog of ParentRulesActivity. It re-checks parent authorization,
 * turns the dialog's TextRange entries into TimeWindow slots, then builds and resolves a
 * WeekSchedule, and either passes the result to the save callback or shows the error. Any other
 * mode serves a ParentStatsActivity row: it toggles the expanded state of a key, refills the
 * question list and turns the arrow.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.ParentStatsActivity;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class ParentScreenClickListener implements View.OnClickListener {

    /**
     * Mode 0 selects the rules dialog branch and any other value selects the stats row branch. The
     * object fields must hold the types that branch casts to, or the click throws
     * ClassCastException.
     */
    public final int mode;
    public final GateActivityBase host;
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final View view;

    public ParentScreenClickListener(GateActivityBase gateActivityBase, Object primary, Object secondary, Object tertiary, View view, int mode) {
        this.mode = mode;
        this.host = gateActivityBase;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        int currentMode = this.mode;
        View targetView = this.view;
        Object third = this.tertiary;
        Object second = this.secondary;
        Object first = this.primary;
        GateActivityBase gateActivityBase = this.host;
        switch (currentMode) {
            case 0: {
                ParentRulesActivity parentRulesActivity = (ParentRulesActivity) gateActivityBase;
                Dialog dialog = (AlertDialog) first;
                ArrayList entries = (ArrayList) second;
                app.quiz.tasks.QuizTaskLambda onSaved = (app.quiz.tasks.QuizTaskLambda) third;
                TextView errorView = (TextView) targetView;
                int initMarker = ParentRulesActivity.INIT_MARKER;
                ParentAuthGate parentAuthGate = ParentAuthGate.instance;
                // When the session's auth revision is no longer authorized, the dialog is closed
                // and the whole activity finished, so nothing is saved.
                if (!ParentAuthGate.isAuthorized(parentRulesActivity.getSession().getAuthRevision())) {
                    dialog.dismiss();
                    parentRulesActivity.finish();
                } else {
                    // Builds the weekly schedule; any failure is captured as a result value.
                    Object result;
                    try {
                        WeekSchedule weekSchedule = WeekSchedule.INSTANCE;
                        DayOfWeek dayOfWeek = DayOfWeek.MONDAY;
                        ArrayList slots = new ArrayList<>(d1.l_2.Z(entries));
                        int size = entries.size();
                        // Each TextRange becomes a TimeWindow with the same start and end, in list
                        // order. An empty entry list passes an empty slot list to build.
                        int index = 0;
                        while (index < size) {
                            Object item = entries.get(index);
                            index++;
                            TextRange entry = (TextRange) item;
                            slots.add(new TimeWindow(entry.start, entry.end));
                        }
                        // The schedule is built with Monday as the day argument and resolved for
                        // Monday. The resolved value is what onSaved later receives, cast to List.
                        result = weekSchedule.build(dayOfWeek, slots).resolve(DayOfWeek.MONDAY);
                    } catch (Throwable th) {
                        result = a.a_2.k(th);
                    }
                    // The callback runs and the dialog closes only when the result is not a
                    // kotlin.Result.Failure. Otherwise the dialog stays open so the error text can be read.
                    if (!(result instanceof kotlin.Result.Failure)) {
                        onSaved.invoke((List) result);
                        dialog.dismiss();
                    }
                    // A non-null throwable here puts its message into errorView, or a fixed
                    // fallback text when the message is null. The view is then made visible,
                    // because 0 is View.VISIBLE.
                    Throwable error = c1.e_2.a(result);
                    if (error != null) {
                        String message = error.getMessage();
                        errorView.setText(message == null ? "\u8bf7\u68c0\u67e5\u5f00\u59cb\u548c\u7ed3\u675f\u65f6\u95f4" : message);
                        errorView.setVisibility(0);
                    }
                }
                break;
            }
            default: {
                ParentStatsActivity parentStatsActivity = (ParentStatsActivity) gateActivityBase;
                String key = (String) first;
                LinearLayout linearLayout = (LinearLayout) second;
                JSONObject jSONObject = (JSONObject) third;
                View arrowView = (ImageView) targetView;
                // Set.add returns false when the key is already present, so one call both detects
                // and performs the toggle. An absent key is added and a present one is removed.
                Set set = parentStatsActivity.expandedKeySet();
                if (!set.add(key)) {
                    set.remove(key);
                }
                // The question list is repopulated on every click, whether the row is expanding or
                // collapsing.
                parentStatsActivity.populateQuestions(key, linearLayout, jSONObject);
                // The rotation follows the new state: -90 degrees when the key is now expanded and
                // 90 when it is collapsed.
                arrowView.setRotation(set.contains(key) ? -90.0f : 90.0f);
                break;
            }
        }
    }
}
