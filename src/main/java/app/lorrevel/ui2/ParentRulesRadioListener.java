/*
 * Keeps ParentRulesActivity.weeklyMode in step with a radio group whose option ids sit in a list,
 * index 0 for the non-weekly option and index 1 for weekly. While the activity is saving, the
 * group is forced back to the option that matches weeklyMode.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import app.velbetra.android.lorrevel.ParentRulesActivity;

import java.util.List;

public final class ParentRulesRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final ParentRulesActivity activity;
    public final RadioGroup container;
    /**
     * Despite its name this is the list of option ids, not a view.
     */
    public final List radioGroup;
    public final LinearLayout options;

    public ParentRulesRadioListener(ParentRulesActivity parentRulesActivity, RadioGroup radioGroup, List list, LinearLayout linearLayout) {
        super();
        this.activity = parentRulesActivity;
        this.container = radioGroup;
        this.radioGroup = list;
        this.options = linearLayout;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        if (this.activity.saving) {
            // Locked rules: restore the previously checked option.
            this.container.check(((Number) this.radioGroup.get(this.activity.weeklyMode ? 1 : 0)).intValue());
            return;
        }
        // Any checked id other than the one at index 1 counts as not weekly, including -1 when the
        // group is cleared.
        this.activity.weeklyMode = i == ((Number) this.radioGroup.get(1)).intValue();
        // applyMode then updates the options layout for the new mode.
        ParentRulesActivity.applyMode(this.activity, this.options);
    }
}
