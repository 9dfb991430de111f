package app.valranix

import kotlin.math.roundToInt

/**
 * Stand-in for outside code: the name under which the code calls Kotlin's
 * kotlin.math.roundToInt for a Float, handing on to the real one.
 */
fun roundToIntFloat(value: Float): Int = value.roundToInt()
