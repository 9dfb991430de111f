/*
 * Function whose kind picks one of many small conversions: unwrapping accessibility window roots
 * and view parents, identity and no-op callbacks, formatting tutor question and answer pairs and
 * app entries, reading boolean fields out of model replies, filtering strings and turning bytes
 * into two-digit hex. Each instance does one conversion for its whole life. JSONException is
 * rethrown unchanged.
 */
package monitor;

import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityWindowInfo;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.velbetra.android.service.MathLockService;

import app.lorrevel.ui2.AccountIdentity;
import app.lorrevel.ui2.AiReviewResult;
import app.lorrevel.ui2.AiTurn;
import app.lorrevel.ui2.ChildApp;
import app.lorrevel.ui2.EventStore;
import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.TutorRepository;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

//提取JSON并校验
public final class TextMapper implements Function1 {
    public final int kind;

    public TextMapper(int i) {
        this.kind = i;
    }

    /**
     * The repository and the extra argument are ignored; only the kind is kept.
     */
    public TextMapper(TutorRepository repository, Object o, int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object e) {
        try {
            switch (this.kind) {
                case 0:
                    AccessibilityWindowInfo info = (AccessibilityWindowInfo) e;
                    // Returns the window's root node, which may be null.
                    return info.getRoot();
                case 1:
                    Intrinsics.checkNotNullParameter((kotlin.sequences.Sequence) e, "it");
                    return ((kotlin.sequences.Sequence) e).iterator();
                case 2:
                    return e;
                case 3:
                    Intrinsics.checkNotNullParameter(e, "it");
                    t1.e_2.a.getClass();
                    // Shifts the nextInt(2147418112) result by 65536, so a result of 0 gives 65536
                    // and the largest, 2147418111, gives 2147483647, keeping values at or above
                    // 65536.
                    return Integer.valueOf(t1.e_2.b.a().nextInt(2147418112) + 65536);
                case 4:
                    // True only when the argument itself is null.
                    return e == null;
                // getClass only forces a null check: a null argument throws NullPointerException,
                // anything else yields Unit.
                case 5:
                    ((Boolean) e).getClass();
                    return Unit.INSTANCE;
                case 6:
                    Intrinsics.checkNotNullParameter((AccountIdentity) e, "it");
                    return Unit.INSTANCE;
                case 7:
                    Intrinsics.checkNotNullParameter((View) e, "it");
                    View view = (View) e;
                    ViewParent parent = view.getParent();
                    // Returns the parent only when it is a View; a parent of any other type, or
                    // none, yields null.
                    if (parent instanceof View) {
                        View parentView = (View) parent;
                        return parentView;
                    }
                    return null;
                case 8:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    return Unit.INSTANCE;
                case 9:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    return (String) e;
                case 10:
                    AiTurn aiTurn = (AiTurn) e;
                    return "问：" + aiTurn.question + "\n答：" + aiTurn.answer;
                case 11:
                    Intrinsics.checkNotNullParameter((String) e, "text");
                    String str = (String) e;
                    JSONObject json = TutorRepository.extractJsonObject(str);
                    Object obOpt = json.opt("allow");
                    // opt gives null for a missing key, so an absent or non-boolean allow or
                    // self_harm fails with IllegalArgumentException before the result is built.
                    if (!(obOpt instanceof Boolean)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Object obOpt2 = json.opt("self_harm");
                    if (!(obOpt2 instanceof Boolean)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    return new AiReviewResult(json.getBoolean("allow"), json.getBoolean("self_harm"));
                case 12:
                    Intrinsics.checkNotNullParameter((String) e, "reply");
                    String str2 = (String) e;
                    // The same rule applies to violation: the reply must hold a JSON boolean
                    // there, else IllegalArgumentException.
                    Object ob = TutorRepository.extractJsonObject(str2).opt("violation");
                    if (!(ob instanceof Boolean)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Boolean bool = (Boolean) ob;
                    return bool;
                case 13:
                    AiTurn aiTurn2 = (AiTurn) e;
                    Intrinsics.checkNotNullParameter(aiTurn2, "it");
                    AiTurn aiTurn3 = (AiTurn) e;
                    return "问：" + aiTurn3.question + "\n答：" + aiTurn3.answer;
                case 14:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    String str3 = (String) e;
                    // True only for a non-empty string for which y1.i_2.w0(str3, '#') is false; an
                    // empty string always gives false.
                    return Boolean.valueOf((str3.length() <= 0 || y1.i_2.w0(str3, '#')) ? false : true);
                case 15:
                    AiTurn aiTurn4 = (AiTurn) e;
                    Intrinsics.checkNotNullParameter(aiTurn4, "it");
                    return aiTurn4.question;
                case 16:
                    return Boolean.valueOf(((JSONObject) e).optBoolean("sent"));
                case 17:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    // Accepts every non-null string.
                    return true;
                case 18:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    // Keeps only strings that are not in EventStore.states.
                    return Boolean.valueOf(!EventStore.states.contains((String) e));
                case 19:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    return Boolean.valueOf(!EventStore.states.contains((String) e));
                case 20:
                    // Masks the signed byte to 0..255 first, so byte -1 becomes "ff" and byte 10
                    // becomes "0a".
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
                case 21:
                    ChildApp childApp = (ChildApp) e;
                    int launchCount = ChildHomeActivity.launchCount;
                    Intrinsics.checkNotNullParameter(childApp, "it");
                    // Joins package and launchable flag, e.g. pkg "a.b" with launchable true gives
                    // "a.b:true".
                    return childApp.pkg + ":" + childApp.launchable;
                case 22:
                    ((Long) e).getClass();
                    int launchCount2 = ChildHomeActivity.launchCount;
                    return Unit.INSTANCE;
                case 23:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
                case 24:
                    ((Integer) e).getClass();
                    return Unit.INSTANCE;
                case 25:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
                case 26:
                    kotlin.text.MatchResult match = (kotlin.text.MatchResult) e;
                    Intrinsics.checkNotNullParameter(match, "it");
                    // Returns the whole matched text of the match.
                    String group = match.getValue();
                    Intrinsics.checkNotNullExpressionValue(group, "group(...)");
                    return group;
                case 27:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
                case 28:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
                default:
                    return String.format("%02x",
                            Arrays.copyOf(new Object[]{Integer.valueOf(((Byte) e).byteValue() & 0xff)}, 1));
            }
        } catch (JSONException ex) {
            throw rethrow(ex);
        }
    }

    //JSONException不经包装直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
