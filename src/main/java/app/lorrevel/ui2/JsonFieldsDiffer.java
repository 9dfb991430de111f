/*
 * Reports whether one key maps to different values in two JSONObjects, returning true on a
 * difference. mode chooses a branch, and both branches compare the same way. Checked errors from
 * the lookup are rethrown unchanged through sneakyThrow.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class JsonFieldsDiffer implements Function1 {
    public final JSONObject left;
    public final JSONObject right;
    public final int mode;

    public JsonFieldsDiffer(JSONObject left, JSONObject right, int mode) {
        this.mode = mode;
        this.left = left;
        this.right = right;
    }

    @Override
    public final Object invoke(Object key) {
        try {
            switch (mode) {
                case 0:
                    // get throws JSONException when either object lacks the key, so a key present
                    // on one side only raises an error. Values compare with equals, so an Integer
                    // 1 and a Double 1.0 count as different.
                    return !Intrinsics.areEqual(left.get((String) key), right.get((String) key));
                default:
                    return !Intrinsics.areEqual(left.get((String) key), right.get((String) key));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
