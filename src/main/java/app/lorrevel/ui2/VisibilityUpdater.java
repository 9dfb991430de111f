/*
 * Function reference that shows one of two layouts based on a chosen integer. Value 1 shows the
 * primary layout, 2 shows the secondary, and any other value hides both. The variant changes only
 * the reference's reported name and signature, not the behaviour.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class VisibilityUpdater extends FunctionReferenceImpl implements Function1 {
    public final int variant;
    public final LinearLayout primaryLayout;
    public final LinearLayout secondaryLayout;

    public VisibilityUpdater(LinearLayout linearLayout, LinearLayout linearLayout2, int i) {
        // Arity 1 and the name and signature text describe the function reference; variant 1
        // reports updateVisibility and every other variant reports showPenalty.
        super(1, Intrinsics.Kotlin.class, i == 1 ? "updateVisibility" : "showPenalty", i == 1 ? "modePenalty$updateVisibility(Landroid/widget/LinearLayout;Landroid/widget/LinearLayout;I)V" : "ruleForm$showPenalty(Landroid/widget/LinearLayout;Landroid/widget/LinearLayout;I)V", 0);
        this.variant = i;
        this.primaryLayout = linearLayout;
        this.secondaryLayout = linearLayout2;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.variant;
        Unit unit = Unit.INSTANCE;
        LinearLayout linearLayout = this.secondaryLayout;
        LinearLayout linearLayout2 = this.primaryLayout;
        switch (i) {
            case 0:
                // 0 is View.VISIBLE and 8 is View.GONE; for example, 2 hides the primary and shows
                // the secondary, and 0 hides both.
                int iIntValue = ((Number) obj).intValue();
                linearLayout2.setVisibility(iIntValue == 1 ? 0 : 8);
                linearLayout.setVisibility(iIntValue == 2 ? 0 : 8);
                return unit;
            default:
                // Same mapping as variant 0.
                int iIntValue2 = ((Number) obj).intValue();
                linearLayout2.setVisibility(iIntValue2 == 1 ? 0 : 8);
                linearLayout.setVisibility(iIntValue2 == 2 ? 0 : 8);
                return unit;
        }
    }
}
