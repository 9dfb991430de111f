/*
 * Ties the card's animator to its view's window attachment, starting it on attach and cancelling
 * it on detach so it does not keep running after the view leaves the window.
 */
package app.lorrevel.ui2;

import android.animation.ValueAnimator;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class AnimatorAttachListener implements View.OnAttachStateChangeListener {
    public final DailyEnergyCard card;

    public AnimatorAttachListener(DailyEnergyCard dailyEnergyCard) {
        this.card = dailyEnergyCard;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        // Skipped when the system has animations turned off, for example with the animator
        // duration scale set to zero.
        if (ValueAnimator.areAnimatorsEnabled()) {
            this.card.animator.start();
        }
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        this.card.animator.cancel();
    }
}
