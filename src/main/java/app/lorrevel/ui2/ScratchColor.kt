package app.lorrevel.ui2

import android.graphics.Color
import cn.zilvbaoapp.android.R

/** Pen colours of the scratchpad, in the order the colour menu lists them. */
enum class ScratchColor(@JvmField val labelRes: Int, @JvmField val argb: Int) {
    BLACK(R.string.lorrevel_scratch_black, Color.rgb(15, 23, 42)),
    BLUE(R.string.lorrevel_scratch_blue, Color.rgb(37, 99, 235)),
    RED(R.string.lorrevel_scratch_red, Color.rgb(220, 38, 38)),
    GREEN(R.string.lorrevel_scratch_green, Color.rgb(22, 163, 74)),
}
