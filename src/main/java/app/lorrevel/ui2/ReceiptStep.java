/*
 * A Function1 whose kind picks the behavior. Kind 0 sets result to text on receipt and stores that
 * receipt under remoteBankReceipt in the given JSON. Other kinds report whether the given key's
 * start string sorts before text.
 */
package app.lorrevel.ui2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import org.json.JSONObject;

public final class ReceiptStep implements Function1 {
    public final int kind;
    public final JSONObject receipt;
    public final String text;

    public ReceiptStep(final JSONObject receipt, final String text, final int kind) {
        this.kind = kind;
        this.receipt = receipt;
        this.text = text;
    }

    @Override
    public Object invoke(Object value) {
        try {
            switch(this.kind) {
                case 0: {
                    JSONObject json = (JSONObject)value;
                    Intrinsics.checkNotNullParameter(json, "it");
                    json.put("remoteBankReceipt", this.receipt.put("result", this.text));
                    return Unit.INSTANCE;
                }
                default: {
                    String key = (String)value;
                    // The comparison is lexicographic, so "09:00" sorts before "10:00"; a missing
                    // key or start throws JSONException.
                    return this.receipt.getJSONObject(key).getString("start").compareTo(this.text) < 0;
                }
            }
        }
        catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
