/*
 * Function1 that hides the target layout when given 0 and shows it for any other integer; mode 0
 * and the default branch behave identically.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;

import kotlin.jvm.functions.Function1;

public final class VisibilitySetter implements Function1 {
    public final int mode;
    public final LinearLayout target;

    public VisibilitySetter(LinearLayout linearLayout, int i) {
        this.mode = i;
        this.target = linearLayout;
    }

    @Override
    public final Object invoke(Object obj) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        LinearLayout linearLayout = this.target;
        int intValue = ((Integer) obj).intValue();
        switch (this.mode) {
            case 0:
                int i = ParentRulesActivity.NONE;
                // 8 is GONE and 0 is VISIBLE, so a value of 0 removes the layout from the layout
                // pass, while 3 shows it.
                linearLayout.setVisibility(intValue == 0 ? 8 : 0);
                return unit;
            default:
                int i2 = QuizHomeActivity.NONE;
                linearLayout.setVisibility(intValue == 0 ? 8 : 0);
                return unit;
        }
    }
}
