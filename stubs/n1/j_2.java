package n1;

import java.io.File;
import java.nio.charset.Charset;
import kotlin.io.FilesKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's kotlin.io.FilesKt.
 * Each method hands on to the real one.
 */
public class j_2 {
    public static byte[] m0(File file) {
        return FilesKt.readBytes(file);
    }

    public static String o0(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    public static File q0(File file, String relative) {
        return FilesKt.resolveSibling(file, relative);
    }
}
