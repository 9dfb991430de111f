package y1;

import java.nio.charset.Charset;
import kotlin.text.Charsets;

/**
 * Stand-in for outside code: the short name under which the code reads Kotlin's
 * kotlin.text.Charsets. Each field holds the real one (a = UTF_8, b = ISO_8859_1).
 */
public class a_2 {
    public static final Charset a = Charsets.UTF_8;

    public static final Charset b = Charsets.ISO_8859_1;
}
