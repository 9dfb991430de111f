/*
 * Draws one frame of the daily energy card animation from the animator's fraction, moving the ring
 * fill, bar progress and optional minute text from their start values toward their end values.
 */
package app.lorrevel.ui2

import android.animation.ValueAnimator
import kotlin.math.sin

class ProgressAnimatorListener(
    val showMinutes: Boolean,
    val target: DailyEnergyCard,
    val minValue: Long?,
    val maxValue: Long?,
    val startA: Float,
    val source: ChildEnergy,
    val pulse: Boolean,
    val startB: Float,
    val endB: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(it: ValueAnimator) {
        // Requires an animator that produces Float values.
        val fraction = it.animatedValue as Float
        if (showMinutes) {
            val start = minValue!!
            val end = maxValue!!
            // For example, minValue 10, maxValue 30 and fraction 0.5 show "20 min".
            target.setValueText("${start + ((end - start) * fraction).toLong()} min")
        }
        target.ringIcon.phase = fraction
        target.ringIcon.fillLevel = startA + ((source.fraction() - startA) * fraction)
        // sin(π·fraction) makes the glow rise from 0 to 1 at the midpoint and fall back to 0.
        target.ringIcon.glow = if (pulse) sin(fraction * 3.141592653589793).toFloat().coerceAtLeast(0.0f) else 0.0f
        target.ringIcon.invalidateSelf()
        target.barIcon.progress = startB + ((endB - startB) * fraction)
        target.barIcon.invalidateSelf()
    }
}
