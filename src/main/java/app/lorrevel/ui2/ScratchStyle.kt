package app.lorrevel.ui2

/**
 * How the scratchpad's line tool draws: a segment between the two points, a straight line through
 * them, or a dashed segment.
 */
enum class ScratchStyle {
    SEGMENT,
    STRAIGHT,
    DASHED,
}
