/*
 * Runnable that performs one animation step on a DailyEnergyCard, with the step chosen by kind.
 * Kind 0 fades the badge upward after a delay and then schedules a kind-2 step. Kind 1 scales the
 * value view back to full size. Every other kind hides the badge.
 */
package app.lorrevel.ui2;

import android.view.ViewPropertyAnimator;

public final class AnimationStep implements Runnable {
    public final int kind;
    public final DailyEnergyCard owner;

    public AnimationStep(DailyEnergyCard dailyEnergyCard, int n) {
        this.kind = n;
        this.owner = dailyEnergyCard;
    }

    @Override
    public final void run() {
        // Kind 0 has an empty case that falls out of the switch into the badge fade-out code
        // below.
        switch (kind) {
            default: {
                // Visibility 8 is View.GONE, so the badge stops taking layout space rather than
                // only turning invisible.
                this.owner.badgeView.setVisibility(8);
                return;
            }
            case 1: {
                ViewPropertyAnimator viewPropertyAnimator = this.owner.valueView.animate().scaleX(1.0f).scaleY(1.0f).setStartDelay(0L);
                viewPropertyAnimator.setDuration(220L);
                viewPropertyAnimator.start();
                return;
            }
            case 0: 
        }
        DailyEnergyCard dailyEnergyCard = this.owner;
        // The negative translation moves the badge up by 8 dp while it fades to transparent.
        ViewPropertyAnimator viewPropertyAnimator = dailyEnergyCard.badgeView.animate().alpha(0.0f).translationY(-(float)dailyEnergyCard.dp(8));
        viewPropertyAnimator = viewPropertyAnimator.setStartDelay(1600L);
        viewPropertyAnimator = viewPropertyAnimator.setDuration(420L);
        // Hiding is chained as the end action, so the badge leaves the layout only after the fade
        // finishes: 1600 ms delay plus 420 ms duration, 2020 ms after start.
        viewPropertyAnimator = viewPropertyAnimator.withEndAction(new AnimationStep(dailyEnergyCard, 2));
        viewPropertyAnimator.start();
    }
}
