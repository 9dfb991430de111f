package text;

import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the name under which the code calls Kotlin's kotlin.text.StringsKt
 * (replace). Each method hands on to the real one.
 */
public class ReplaceUtils {
    // replace(oldValue, newValue): ignoreCase defaults to false.
    public static String replace(String s, String oldValue, String newValue) {
        return StringsKt.replace(s, oldValue, newValue, false);
    }
}
