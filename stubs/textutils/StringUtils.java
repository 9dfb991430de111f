package textutils;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's kotlin.text.StringsKt.
 * Each method hands on to the real one.
 */
public final class StringUtils {
    public static boolean contains(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
