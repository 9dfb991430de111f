/*
 * Function1 callback that writes the fixed quotaFloor given at construction into the JSON object
 * it receives and returns Unit. A JSONException from put reaches the caller unchanged.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class QuotaFloorWriter implements kotlin.jvm.functions.Function1 {
    public final long quotaFloor;

    public QuotaFloorWriter(long quotaFloor) {
        this.quotaFloor = quotaFloor;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            // put replaces any quotaFloor already in the object.
            jSONObject.put("quotaFloor", this.quotaFloor);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
