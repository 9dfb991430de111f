package d1;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import org.json.JSONObject;

/**
 * Stand-in for outside code: the short name of an R8 outline class, which holds small snippets
 * repeated in the code (data-class hashCode and toString steps, JSONObject keys as a Sequence,
 * addView with LayoutParams, close). Each method is the snippet it stands for, handing on to the
 * real functions it calls.
 */
public class c_2 {
    public static int a(int hash, int multiplier, String value) {
        return (value.hashCode() + hash) * multiplier;
    }

    public static int b(int hash, int multiplier, boolean value) {
        return (Boolean.hashCode(value) + hash) * multiplier;
    }

    public static String c(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static String e(String prefix, String value, String suffix) {
        return prefix + value + suffix;
    }

    public static Sequence<String> f(String expression, JSONObject object) {
        Iterator<String> keys = object.keys();
        Intrinsics.checkNotNullExpressionValue(keys, expression);
        return SequencesKt.asSequence(keys);
    }

    public static void g(int width, int height, ViewGroup parent, View child) {
        parent.addView(child, new LinearLayout.LayoutParams(width, height));
    }

    public static void h(AutoCloseable closeable) throws Exception {
        closeable.close();
    }
}
