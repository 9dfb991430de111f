/*
 * Removes one time window by position from a shared list and redraws the remaining windows into
 * the given container.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ParentRulesActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RemoveRuleAction implements Function0 {
    public final List list;
    public final int index;
    public final TextView statusView;
    public final LinearLayout container;
    public final ParentRulesActivity activity;

    public RemoveRuleAction(List list, int index, TextView textView, LinearLayout linearLayout, ParentRulesActivity parentRulesActivity) {
        this.list = list;
        // The index is fixed when the action is created. It must still point at the intended entry
        // when invoked, because earlier removals shift later entries down.
        this.index = index;
        this.statusView = textView;
        this.container = linearLayout;
        this.activity = parentRulesActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = ParentRulesActivity.CLASS_INIT;
        // index is an int, so this removes by position. An index at or past the list size throws
        // IndexOutOfBoundsException.
        this.list.remove(this.index);
        // Redrawing after the removal makes the view show the shortened list.
        ParentRulesActivity.renderTimeWindows(this.statusView, this.container, this.list, this.activity);
        return Unit.INSTANCE;
    }
}
