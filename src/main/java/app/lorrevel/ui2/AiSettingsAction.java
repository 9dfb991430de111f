/*
 * Deferred action for AiSettingsActivity, chosen by variant: 0 closes the activity, and any other
 * value shows a fixed message through showMessage.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.AiSettingsActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AiSettingsAction implements Function0 {
    public final int variant;
    public final AiSettingsActivity this$0;

    public AiSettingsAction(AiSettingsActivity aiSettingsActivity, int i) {
        this.variant = i;
        this.this$0 = aiSettingsActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        AiSettingsActivity aiSettingsActivity = this.this$0;
        // Both branches return Unit, so a caller expecting a Function0 result gets a value either
        // way.
        switch (this.variant) {
            case 0:
                aiSettingsActivity.finish();
                return unit;
            default:
                aiSettingsActivity.showMessage("连接成功");
                return unit;
        }
    }
}
