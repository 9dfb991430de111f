/*
 * Function object that edits the given JSON record in place, with kind choosing between updating a
 * pending draft and replacing the stored PIN salt and hash. It always returns Unit.
 */
package app.lorrevel.ui2;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class UserRecordUpdater implements Function1 {
    public final int kind;
    public final String key;
    public final String value;

    public UserRecordUpdater(int kind, String key, String value) {
        super();
        this.kind = kind;
        this.key = key;
        this.value = value;
    }

    @Override
    public final Object invoke(Object input) {
        try {
            String salt;
            switch(this.kind) {
                case 0: {
                    Intrinsics.checkNotNullParameter(((JSONObject)input), "it");
                    JSONObject pending = ((JSONObject)input).optJSONObject("pending");
                    // The draft changes only when a pending object exists and its id equals key;
                    // otherwise the record is untouched.
                    if(Intrinsics.areEqual((pending == null ? null : pending.optString("id")), this.key)) {
                        pending.put("draft", y1.i_2.C0(500, this.value));
                    }

                    return Unit.INSTANCE;
                }
                default: {
                    Intrinsics.checkNotNullParameter(((JSONObject)input), "it");
                    // key is stored as pinSalt and value as pinHash. Failures and lock time reset
                    // to 0, and authRevision rises by one, starting from 0 when absent, so 4
                    // becomes 5.
                    salt = this.key;
                    ((JSONObject)input).put("pinSalt", salt).put("pinHash", this.value).put("pinFailures", 0).put("pinLockedUntil", 0).put("authRevision", ((JSONObject)input).optLong("authRevision") + 1);
                    break;
                }
            }

            return Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
