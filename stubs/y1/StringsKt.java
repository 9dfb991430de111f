package y1;

/**
 * Stand-in for outside code: the name under which the code calls Kotlin's kotlin.text.StringsKt.
 * Each method hands on to the real one.
 */
public class StringsKt {
    public static int getLastIndex(CharSequence s) {
        return kotlin.text.StringsKt.getLastIndex(s);
    }
}
