package y1;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.text.StringsKt (equals, replace, startsWith, toLongOrNull). Each method hands on to the
 * real one.
 */
public class p_2 {
    // equals(other, ignoreCase = true): the constant true was folded in.
    public static boolean a0(String s, String other) {
        return StringsKt.equals(s, other, true);
    }

    // replace(oldValue, newValue): ignoreCase defaults to false.
    public static String c0(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }

    // startsWith(prefix): ignoreCase defaults to false.
    public static boolean e0(String s, String prefix) {
        return StringsKt.startsWith(s, prefix, false);
    }

    public static Long g0(String s) {
        return StringsKt.toLongOrNull(s);
    }
}
