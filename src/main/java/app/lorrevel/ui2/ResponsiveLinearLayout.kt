/*
 * On every measure pass the layout recomputes its orientation, gravity and the sizes of its first
 * two children from the width it is offered. It then lets LinearLayout measure with those values.
 * dpToPx turns each dp constant into pixels using the screen density.
 */
package app.lorrevel.ui2

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.valranix.roundToIntFloat

/**
 * Lays the two children out vertically when narrower than 480dp, side by side otherwise.
 */
class ResponsiveLinearLayout(context: Context?) : LinearLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // At density 2.0 the threshold is 960px, so an offered width of 900px gives the compact
        // layout.
        val compact = widthSpecSize < dpToPx(this, 480)

        orientation = if (compact) VERTICAL else HORIZONTAL
        gravity = if (compact) Gravity.CENTER_HORIZONTAL else Gravity.CENTER_VERTICAL

        // Needs at least two children carrying LinearLayout.LayoutParams, otherwise this cast or
        // lookup fails.
        val firstParams = getChildAt(0).getLayoutParams() as LayoutParams
        firstParams.width = dpToPx(this, if (compact) 128 else 112)
        firstParams.height = dpToPx(this, if (compact) 112 else 96)
        firstParams.marginEnd = if (compact) 0 else dpToPx(this, 16)

        val secondParams = getChildAt(1).getLayoutParams() as LayoutParams
        // -1 is MATCH_PARENT. In the side-by-side layout, width 0 with weight 1 makes the second
        // child take the space the first leaves.
        secondParams.width = if (compact) -1 else 0
        secondParams.weight = if (compact) 0f else 1f

        // The params are changed before super.onMeasure so that this same pass measures with them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        @JvmStatic
        fun dpToPx(layout: ResponsiveLinearLayout, i: Int): Int {
            // dp to px by screen density
            return roundToIntFloat(i * layout.getResources().displayMetrics.density)
        }
    }
}
