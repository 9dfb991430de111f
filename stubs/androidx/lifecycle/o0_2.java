package androidx.lifecycle;

import android.util.Log;
import java.util.Arrays;

/**
 * Stand-in for outside code: the short name of the small debug logger that the minified build
 * kept (its messages were stripped), also used as a plain lock object. Each call writes its
 * arguments to the Android log.
 */
public class o0_2 {
    private static final String TAG = "LorreVel";
    public final int tag;

    public o0_2(int tag) {
        this.tag = tag;
    }

    public static void c(Object... args) {
        Log.e(TAG, Arrays.toString(args));
    }

    public static void m(Object... args) {
        Log.i(TAG, Arrays.toString(args));
    }

    public static void n(Object... args) {
        Log.w(TAG, Arrays.toString(args));
    }

    public static void d(Object... args) {
        Log.d(TAG, Arrays.toString(args));
    }

    public final void d() {
        d(new Object[0]);
    }

    public final void m() {
        m(new Object[0]);
    }

    public final void n() {
        n(new Object[0]);
    }
}
