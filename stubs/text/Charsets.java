package text;

import java.nio.charset.Charset;

/**
 * Stand-in for outside code: the name under which the code reads Kotlin's kotlin.text.Charsets.
 * Each field holds the real one.
 */
public class Charsets {
    public static final Charset UTF_8 = kotlin.text.Charsets.UTF_8;
}
