/*
 * Each animation frame sets the icon's progress, redraws it and shakes the optional target around
 * baseX.
 */
package app.lorrevel.ui2

import android.animation.ValueAnimator
import android.view.View

class WaveAnimatorListener(
    val iconView: IconAnimationView,
    val target: View?,
    val baseX: Float,
    val amplitude: Float
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        val progress = animator.animatedValue as Float
        iconView.progress = progress
        iconView.invalidate()
        if (target != null) {
            // Damped shake: four full swings that fade out as progress reaches 1.
            val offset = (Math.sin(progress * Math.PI * 8) * (1 - progress) * 9 * amplitude).toFloat()
            // The offset is added to baseX rather than to the current translation, and at progress
            // 1 it is zero, so the target ends at baseX.
            target.translationX = baseX + offset
        }
    }
}
