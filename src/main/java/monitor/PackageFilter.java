/*
 * Function whose kind picks the test or mapping applied to the argument against target:
 * package-name match on an accessibility node, string comparisons, a JSON field lookup, or
 * updating a JSON object's privateBankSync entry in place. JSONException from the JSON cases
 * leaves invoke unchanged.
 */
package monitor;

import android.view.accessibility.AccessibilityNodeInfo;

import app.velbetra.android.service.MathLockService;

import kotlin.sequences.SequencesKt;

import d1.k_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import app.lorrevel.ui2.Dialogs;

//包筛选
public final class PackageFilter implements Function1 {
    public final int kind;
    public final String target;

    public PackageFilter(int i, String str) {
        this.kind = i;
        this.target = str;
    }

    @Override
    public final Object invoke(Object e) {
        try {
            switch (this.kind) {
                case 0:
                    AccessibilityNodeInfo info = (AccessibilityNodeInfo) e;
                    int count = MathLockService.DEFAULT_VALUE;
                    Intrinsics.checkNotNullParameter(info, "it");
                    CharSequence packageName = info.getPackageName();
                    // A node with no package name compares as null and so never matches a non-null
                    // target.
                    return Boolean.valueOf(Intrinsics.areEqual(packageName != null ? packageName.toString() : null, this.target));
                case 1:
                    Intrinsics.checkNotNullParameter((String) e, "it");
                    return Boolean.valueOf(y1.i_2.h0(this.target, (String) e, true));
                case 2:
                    Intrinsics.checkNotNullParameter((JSONObject) e, "next");
                    JSONObject jSONObject = (JSONObject) e;
                    JSONObject jSONObjectOptJSONObject = jSONObject.optJSONObject("privateBankSync");
                    JSONObject jSONObject2 = null;
                    if (jSONObjectOptJSONObject != null) {
                        // An existing entry is reused only when its owner equals target; otherwise
                        // a fresh one with an empty days object replaces it, dropping the old
                        // days.
                        if (Intrinsics.areEqual(jSONObjectOptJSONObject.optString("owner"), this.target)) {
                            jSONObject2 = jSONObjectOptJSONObject;
                        }
                    }
                    if (jSONObject2 == null) {
                        jSONObject2 = new JSONObject().put("owner", this.target).put("days", new JSONObject());
                    }
                    // Mutates the argument itself, always sets enabled to true, and returns Unit.
                    jSONObject.put("privateBankSync", jSONObject2.put("enabled", true));
                    return Unit.INSTANCE;
                case 3:
                    // True when the argument sorts before target, e.g. "apple" against target
                    // "banana" gives true, and equal strings give false.
                    return Boolean.valueOf(((String) e).compareTo(this.target) < 0);
                case 4:
                    JSONObject jSONObject3 = (JSONObject) e;
                    if (this.target.equals("image")) {
                        Intrinsics.checkNotNull(jSONObject3);
                        return k_2.c0(Dialogs.referencedImageIds(jSONObject3));
                    }
                    // optString yields an empty string for a missing key, so this sequence always
                    // holds one element.
                    return SequencesKt.sequenceOf(jSONObject3.optString(this.target));
                default:
                    return Boolean.valueOf(((String) e).compareTo(this.target) < 0);
            }
        } catch (JSONException ex) {
            throw rethrow(ex);
        }
    }

    //JSONException不经包装直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the call site infer T as an unchecked type, so the checked
        // JSONException leaves invoke without a wrapper; this method never returns normally.
        throw (T) thrown;
    }
}
