package monitor;

import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import org.json.JSONObject;

/**
 * Bound one-argument function references (receiver::method) in one class. The constructor takes
 * what Kotlin's FunctionReferenceImpl takes (arity, receiver, owner, name, signature, flags), an
 * unused extra int, and the kind that picks the method invoke calls on the receiver:
 * <ul>
 * <li>8, 9, 29: JSONObject.getJSONObject(String), returns JSONObject (throws JSONException for a
 * missing key or a value that is not an object);</li>
 * <li>20, 25, 26: JSONObject.has(String), returns Boolean;</li>
 * <li>21: JSONObject.getString(String), returns String (throws JSONException for a missing key);</li>
 * <li>22, 23, 24, 27: Set.contains(Object), returns Boolean.</li>
 * <li>0: MathLockService.launcherSurface(String); 4: AiTutorPanel.attachEditedImage(String);
 * 5: StreamBuffer.enqueue(String); 11: FeedbackActivity.parentAction(Function0); 15: the gate
 * store's setChildBankEditing(boolean).</li>
 * </ul>
 * A receiver or argument of the wrong type throws ClassCastException.
 */
public final class DispatchFunction extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public DispatchFunction(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 0:
                    return ((app.velbetra.android.service.MathLockService) this.receiver).launcherSurface((String) arg);
                case 4:
                    ((app.lorrevel.ui2.AiTutorPanel) this.receiver).attachEditedImage((String) arg);
                    return kotlin.Unit.INSTANCE;
                case 5:
                    ((app.lorrevel.ui2.StreamBuffer) this.receiver).enqueue((String) arg);
                    return kotlin.Unit.INSTANCE;
                case 11:
                    ((app.velbetra.android.lorrevel.FeedbackActivity) this.receiver).parentAction((kotlin.jvm.functions.Function0) arg);
                    return kotlin.Unit.INSTANCE;
                case 15:
                    ((app.lorrevel.ui2.LorreVel) this.receiver).setChildBankEditing(((Boolean) arg).booleanValue());
                    return kotlin.Unit.INSTANCE;
                case 8:
                case 9:
                case 29:
                    return ((JSONObject) this.receiver).getJSONObject((String) arg);
                case 20:
                case 25:
                case 26:
                    return Boolean.valueOf(((JSONObject) this.receiver).has((String) arg));
                case 21:
                    return ((JSONObject) this.receiver).getString((String) arg);
                case 22:
                case 23:
                case 24:
                case 27:
                    return Boolean.valueOf(((Set) this.receiver).contains(arg));
                default:
                    throw new IllegalArgumentException("Unknown function reference kind " + this.kind);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
