package textutils;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the check that Kotlin's String.toBigDecimalOrNull makes before it
 * parses, handed on to the real function.
 */
public final class Numbers {
    public static boolean isNumberLiteral(String text) {
        return StringsKt.toBigDecimalOrNull(text) != null;
    }
}
