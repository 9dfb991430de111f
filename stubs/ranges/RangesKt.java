package ranges;

/**
 * Stand-in for outside code: the name under which the code calls Kotlin's kotlin.ranges.RangesKt.
 * Each method hands on to the real one.
 */
public class RangesKt {
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static float coerceIn(float value, float minimumValue, float maximumValue) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
