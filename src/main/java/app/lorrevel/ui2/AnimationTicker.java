/*
 * Moves a FeatureShowcaseView's animation forward on each TimeAnimator frame, but only while the
 * view's animating flag is set.
 */
package app.lorrevel.ui2;

import android.animation.TimeAnimator;

public final class AnimationTicker implements TimeAnimator.TimeListener {
    public final FeatureShowcaseView showcaseView;

    public AnimationTicker(FeatureShowcaseView featureShowcaseView) {
        this.showcaseView = featureShowcaseView;
    }

    @Override // android.animation.TimeAnimator.TimeListener
    public final void onTimeUpdate(TimeAnimator timeAnimator, long totalMillis, long deltaMillis) {
        if (!this.showcaseView.animating) {
            return;
        }
        // Each frame adds at most 64 ms, so a 200 ms stall moves cycleTime ahead by only 64 and
        // the animation does not jump.
        this.showcaseView.advance(this.showcaseView.cycleTime + Math.min(deltaMillis, 64L));
    }
}
