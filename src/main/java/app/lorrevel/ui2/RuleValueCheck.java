/*
 * Reads a time rule from a radio group and a text field. The first radio id gives 0. The second
 * reads minutes from the input, rejects values above maxMinutes and turns 0 into fallback. Any
 * other checked id, including none, gives -1.
 */
package app.lorrevel.ui2;

import android.widget.EditText;
import android.widget.RadioGroup;

import app.velbetra.android.lorrevel.ParentRulesActivity;

import kotlin.jvm.functions.Function0;

import java.util.List;

public final class RuleValueCheck implements Function0 {
    public final RadioGroup modeGroup;
    public final List<Integer> ids;
    public final EditText input;
    public final String label;
    public final int maxMinutes;
    public final int fallback;

    /**
     * The ParentRulesActivity argument is accepted but not stored.
     */
    public RuleValueCheck(RadioGroup radioGroup, List list, ParentRulesActivity parentRulesActivity, EditText editText, String string, int n, int n2) {
        this.modeGroup = radioGroup;
        this.ids = list;
        this.input = editText;
        this.label = string;
        this.maxMinutes = n;
        this.fallback = n2;
    }

    @Override
    public final Object invoke() {
        int n = ParentRulesActivity.INIT_FLAG;
        n = this.modeGroup.getCheckedRadioButtonId();
        List<Integer> list = this.ids;
        // ids must hold at least two entries: the first for the 0 option and the second for the
        // custom-minutes option.
        if (n == list.get(0).intValue()) {
            n = 0;
        } else if (n == list.get(1).intValue()) {
            int n2;
            String object = this.label;
            n = ParentRulesActivity.readIntField(this.input, object, 0);
            // Only the upper bound is checked here. For example, with maxMinutes 120, an input of
            // 150 throws IllegalArgumentException naming the label and limit, 30 returns 30, and 0
            // returns fallback.
            if (n <= (n2 = this.maxMinutes)) {
                if (!(n != 0)) {
                    n = this.fallback;
                }
            } else {
                throw new IllegalArgumentException("\u300c" + object + "\u300d\u6700\u591a " + n2 + " \u5206\u949f");
            }
        } else {
            n = -1;
        }
        return n;
    }
}
