package y1;

import java.util.List;
import java.util.Set;
import kotlin.text.StringsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.text.StringsKt. Each method hands on to the real one.
 */
public class i_2 {
    // substringBefore(delimiter): missingDelimiterValue defaults to the string itself.
    public static String A0(String s, char delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    // substringBefore(delimiter): missingDelimiterValue defaults to the string itself.
    public static String B0(String s, String delimiter) {
        return StringsKt.substringBefore(s, delimiter, s);
    }

    // take(n): the callers pass the count first.
    public static String C0(int n, String s) {
        return StringsKt.take(s, n);
    }

    public static Set<Character> D0(CharSequence s) {
        return StringsKt.toSet(s);
    }

    public static CharSequence E0(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean h0(CharSequence s, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(s, other, ignoreCase);
    }

    // dropLast(n): the callers pass the count first.
    public static String j0(int n, String s) {
        return StringsKt.dropLast(s, n);
    }

    public static int l0(CharSequence s) {
        return StringsKt.getLastIndex(s);
    }

    // indexOf$default: mask bit 2 means startIndex defaults to 0; ignoreCase was folded in as false.
    public static int p0(CharSequence s, char c, int startIndex, int mask) {
        return StringsKt.indexOf(s, c, (mask & 2) != 0 ? 0 : startIndex, false);
    }

    public static boolean q0(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static String t0(String s, CharSequence suffix) {
        return StringsKt.removeSuffix(s, suffix);
    }

    public static void u0(int limit) {
        StringsKt.requireNonNegativeLimit(limit);
    }

    // split$default(vararg delimiters): the int is the mask; ignoreCase (false) and limit (0) were folded in.
    public static List<String> v0(CharSequence s, char[] delimiters, int mask) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    // startsWith(char): ignoreCase defaults to false.
    public static boolean w0(CharSequence s, char c) {
        return StringsKt.startsWith(s, c, false);
    }

    public static String x0(String s, char delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfter(s, delimiter, missingDelimiterValue);
    }

    // substringAfter(delimiter): missingDelimiterValue defaults to the string itself.
    public static String y0(String s, String delimiter) {
        return StringsKt.substringAfter(s, delimiter, s);
    }

    public static String z0(String s, char delimiter, String missingDelimiterValue) {
        return StringsKt.substringAfterLast(s, delimiter, missingDelimiterValue);
    }
}
