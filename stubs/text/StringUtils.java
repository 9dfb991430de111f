package text;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the name under which the code calls Kotlin's kotlin.text.StringsKt.
 * Each method hands on to the real one.
 */
public class StringUtils {
    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    // substringBefore(delimiter): missingDelimiterValue defaults to the string itself.
    public static String substringBefore(String s, char delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    // startsWith(char): ignoreCase defaults to false.
    public static boolean startsWith(CharSequence s, char c) {
        return StringsKt.startsWith(s, c, false);
    }

    // split$default(vararg delimiters): the int is the mask; ignoreCase (false) and limit (0) were folded in.
    public static List<String> split(CharSequence s, char[] delimiters, int mask) {
        return StringsKt.split(s, delimiters, false, 0);
    }
}
