package app.lorrevel.ui2

/**
 * How the scratchpad's line tool draws: a segment between the two points, a straight line through
 * them, or a dashed segment.
 */
enum class ScratchStyle(@JvmField val labelRes: Int) {
    SEGMENT(cn.zilvbaoapp.android.R.string.lorrevel_scratch_segment),
    STRAIGHT(cn.zilvbaoapp.android.R.string.lorrevel_scratch_straight),
    DASHED(cn.zilvbaoapp.android.R.string.lorrevel_scratch_dashed),
}
