/*
 * Passes animator values to one of two targets chosen by kind: kind 0 sets a card's ring wobble
 * from a Float and redraws it, and any other kind shifts a sheet by an Int.
 */
package app.lorrevel.ui2

import android.animation.ValueAnimator

class AnimatorUpdateHandler(
    val kind: Int,
    val target: Any,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            0 -> {
                val button = target as DailyEnergyCard
                val it = animation
                // Skipped while the card is not shown, which avoids redraws off screen.
                if (button.cardLayout.isShown) {
                    button.ringIcon.wobble = it.animatedValue as Float
                    button.ringIcon.invalidateSelf()
                }
            }
            else -> {
                val sheetRoot = target as ChildHomeSheet
                val it = animation
                sheetRoot.applyOffset(it.animatedValue as Int)
            }
        }
    }
}
