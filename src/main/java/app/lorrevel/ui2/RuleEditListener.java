/*
 * One instance is built for each editable bound of one time window. invoke receives the new
 * Integer value, replaces the entry at index in the shared rules list, and re-renders the list
 * through ParentRulesActivity.renderTimeWindows using the stored label, row and activity.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;

/** Updates the start or end of one rule and redraws the rule list. */
public final class RuleEditListener implements kotlin.jvm.functions.Function1 {

    public RuleEditListener(int index, int mode, LinearLayout row, android.widget.TextView label, app.velbetra.android.lorrevel.ParentRulesActivity activity, java.util.List<app.lorrevel.ui2.TextRange> rules, TextRange old) {
        this.mode = mode;
        this.rules = rules;
        this.index = index;
        this.rule = old;
        this.view = label;
        this.layout = row;
        this.activity = activity;
    }

    public final int mode;
    public final java.util.List<app.lorrevel.ui2.TextRange> rules;
    public final int index;
    public final TextRange rule;
    public final android.widget.TextView view;
    public final LinearLayout layout;
    public final app.velbetra.android.lorrevel.ParentRulesActivity activity;

    @Override
    public final Object invoke(Object newValue) {
        // A non-Integer argument throws ClassCastException and null throws on unboxing; index must
        // lie within rules, and the list must support set.
        int value = (Integer) newValue;
        switch (mode) {
            // Mode 0 sets the start and any other mode sets the end; the untouched bound comes
            // from rule, the value captured at construction, not from the current list entry.
            case 0 -> {
                rules.set(index, new app.lorrevel.ui2.TextRange(value, RuleEditListener.this.rule.end));
                app.velbetra.android.lorrevel.ParentRulesActivity.renderTimeWindows(RuleEditListener.this.view, RuleEditListener.this.layout, rules, RuleEditListener.this.activity);
                return kotlin.Unit.INSTANCE;
            }
            default -> {
                rules.set(index, new app.lorrevel.ui2.TextRange(RuleEditListener.this.rule.start, value));
                app.velbetra.android.lorrevel.ParentRulesActivity.renderTimeWindows(RuleEditListener.this.view, RuleEditListener.this.layout, rules, RuleEditListener.this.activity);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
