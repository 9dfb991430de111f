/*
 * Deferred task for LanServer that handles a JSON payload and returns a JSON response as text.
 * Kind 0 passes the payload to aiConfigHandler and returns the text of the JSONObject it gives
 * back. Every other kind hands the payload to sessionInfo and returns {"saved":true}. Exceptions
 * are rethrown unchanged.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class JsonTaskRunner implements Function0 {
    public final int kind;
    public final LanServer owner;
    public final JSONObject payload;

    public JsonTaskRunner(LanServer lanServer, JSONObject jSONObject, int n) {
        this.kind = n;
        this.owner = lanServer;
        this.payload = jSONObject;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                default: {
                    // Whatever sessionInfo returns is ignored, so the response is always the same
                    // confirmation.
                    this.owner.sessionInfo.invoke(this.payload);
                    return new JSONObject().put("saved", true).toString();
                }
                case 0: 
            }
            JSONObject jSONObject2 = this.payload;
            // The handler must return a JSONObject; that object's text is the response body.
            String string = ((JSONObject)this.owner.aiConfigHandler.invoke(jSONObject2)).toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            return string;
        } catch (Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
