/*
 * Animator update listener that shakes a view sideways. The offset is sin(6π·f)·(1−f)·10 dp, which
 * gives three full swings that shrink to nothing. For example, f = 1/12 gives sin(π/2)·11/12·10 dp
 * ≈ 9.17 dp, and f = 1 gives 0, so the view ends at rest.
 */
package app.lorrevel.ui2;

import android.animation.ValueAnimator;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ShakeAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final View target;
    public final GateActivityBase host;

    public ShakeAnimationListener(View view, GateActivityBase gateActivityBase) {
        this.target = view;
        this.host = gateActivityBase;
    }

    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        Intrinsics.checkNotNullParameter(valueAnimator, "it");
        float f = valueAnimator.getAnimatedFraction();
        float f3 = (float)(Math.sin((double)3.141592653589793 * (double)f * (double)6.0f) * (double)(1.0f - f) * (double)this.host.dpFloat(10.0f));
        this.target.setTranslationX(f3);
    }
}
