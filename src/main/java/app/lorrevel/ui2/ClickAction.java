/*
 * Click listener that either runs its callback directly or, when requireConfirm is set, hands the
 * callback to uiHelper.requireAuthThen instead.
 */
package app.lorrevel.ui2;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
    public final boolean requireConfirm;
    public final GateActivityBase uiHelper;
    public final kotlin.jvm.functions.Function0 callback;

    public ClickAction(boolean requireConfirm, GateActivityBase uiHelper, kotlin.jvm.functions.Function0 callback) {
        this.requireConfirm = requireConfirm;
        this.uiHelper = uiHelper;
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        // requireConfirm is fixed at construction, so each instance always takes the same branch.
        if (this.requireConfirm) {
            this.uiHelper.requireAuthThen(this.callback);
        } else {
            this.callback.invoke();
        }
    }
}
