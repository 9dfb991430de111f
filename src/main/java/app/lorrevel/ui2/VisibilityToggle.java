/*
 * Checked-change listener whose effect is fixed by kind. target is cast per kind, so it has to be
 * a LinearLayout for kinds 0 and 1 and a Spinner otherwise.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;

// 开关联动：显隐区块，或启用/停用下拉框。
public final class VisibilityToggle implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ViewGroup target;

    public VisibilityToggle(ViewGroup target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0:
                {
                    View section = (LinearLayout) target;
                    int i = ParentRulesActivity.NONE;
                    // GONE rather than INVISIBLE, so a hidden section also gives up its layout
                    // space.
                    section.setVisibility(checked ? View.VISIBLE : View.GONE);
                    break;
                }
            case 1:
                {
                    View indicator = (LinearLayout) target;
                    int i = QuizHomeActivity.NONE;
                    indicator.setVisibility(checked ? View.VISIBLE : View.GONE);
                    break;
                }
            default:
                {
                    Spinner spinner = (Spinner) target;
                    int i = ParentRulesActivity.NONE;
                    // Default kind: the spinner follows the switch and can only be used while it
                    // is checked.
                    spinner.setEnabled(checked);
                    break;
                }
        }
    }
}
