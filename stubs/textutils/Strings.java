package textutils;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's kotlin.text.StringsKt
 * prefix checks. Each method hands on to the real one.
 */
public final class Strings {
    // startsWith(prefix, startIndex): the callers pass the index first.
    public static boolean regionMatches(int startIndex, String text, String prefix) {
        return StringsKt.startsWith(text, prefix, startIndex, false);
    }

    public static boolean startsWith(String text, String prefix) {
        return StringsKt.startsWith(text, prefix, false);
    }
}
