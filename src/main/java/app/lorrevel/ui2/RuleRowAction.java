/*
 * A Function0 that opens a time picker for one rule row: kind 0 edits the rule's start with false
 * as the first argument, and any other kind edits its end with true. The picked time goes to a
 * RuleEditListener that gets the same index, views, activity, list and rule, plus the matching
 * kind.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ParentRulesActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

import java.util.List;

public final class RuleRowAction implements Function0 {
    public final int kind;
    public final ParentRulesActivity activity;
    public final TextRange rule;
    public final List rules;
    /**
     * The rule's position in rules, passed on unchanged to the listener.
     */
    public final int index;
    public final TextView view;
    public final LinearLayout layout;

    public RuleRowAction(final int index, final int kind, final LinearLayout layout, final TextView view, final ParentRulesActivity activity, final List rules, final TextRange rule) {
        this.kind = kind;
        this.activity = activity;
        this.rule = rule;
        this.rules = rules;
        this.index = index;
        this.view = view;
        this.layout = layout;
    }

    @Override
    public Object invoke() {
        switch(this.kind) {
            case 0: {
                this.activity.showTimePicker(false, this.rule.start, new RuleEditListener(this.index, 0, this.layout, this.view, this.activity, this.rules, this.rule));
                return Unit.INSTANCE;
            }
            default: {
                this.activity.showTimePicker(true, this.rule.end, new RuleEditListener(this.index, 1, this.layout, this.view, this.activity, this.rules, this.rule));
                return Unit.INSTANCE;
            }
        }
    }
}
