package y1;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.text.StringsKt (trimIndent). Each method hands on to the real one.
 */
public class j_2 {
    public static String X(String s) {
        return StringsKt.trimIndent(s);
    }
}
