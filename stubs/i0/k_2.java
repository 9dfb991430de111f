package i0;

import android.content.Context;
import androidx.core.content.ContextCompat;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/**
 * Stand-in for outside code: the short name of a class merged from Kotlin's kotlin.io
 * (ByteStreamsKt, TextStreamsKt, CloseableKt) and kotlin.ranges.RangesKt and androidx.core's
 * ContextCompat. Each method hands on to the real one.
 */
public class k_2 {
    public static byte[] c0(InputStream input) {
        return ByteStreamsKt.readBytes(input);
    }

    public static String d0(Reader reader) {
        return TextStreamsKt.readText(reader);
    }

    public static IntRange k0(int from, int to) {
        return RangesKt.until(from, to);
    }

    public static int n(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static void p(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    public static float r(float value, float minimumValue, float maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    public static int s(int value, int minimumValue, int maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }

    // copyTo$default: bufferSize DEFAULT_BUFFER_SIZE (8 * 1024) folded in.
    public static long t(InputStream input, OutputStream output) {
        return ByteStreamsKt.copyTo(input, output, 8 * 1024);
    }

    // take(n): the callers pass the count first.
    public static String P(int n, String text) {
        return kotlin.text.StringsKt.take(text, n);
    }
}
