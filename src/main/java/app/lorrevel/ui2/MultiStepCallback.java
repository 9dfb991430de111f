/*
 * A one-argument callback whose branch is picked by kind. Kind 0 handles an edited image URI for
 * an AiTutorPanel, kind 1 handles one for an ImageAnswerPanel, and kind 2 or any other value
 * updates PIN failure fields in a JSONObject for a LorreVel store. The meaning of flag depends on
 * the kind: for the URI branches it is passed to the dialog and, in kind 0, decides whether the
 * URI content is deleted; for the PIN branch a true value resets the counter. A JSONException from
 * the PIN branch escapes unchecked through sneakyThrow.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiStepCallback implements Function1 {
    public final int kind;
    public final boolean flag;
    public final Object target;

    public MultiStepCallback(Object obj, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.flag = z;
    }

    /**
     * Builds the PIN-counter variant; kind 2 falls into the default branch of invoke.
     */
    public MultiStepCallback(boolean z, LorreVel quizStore) {
        this.kind = 2;
        this.flag = z;
        this.target = quizStore;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    Uri uri = (Uri) obj;
                    boolean z = this.flag;
                    AiTutorPanel answerPanel = (AiTutorPanel) this.target;
                    // If the panel is still showing, the URI opens in an edit dialog that calls
                    // attachEditedImage on the panel. Otherwise the content at the URI is deleted
                    // when flag is true. A null URI does nothing.
                    if (uri != null && answerPanel.isPanelShowing()) {
                        answerPanel.voicePromptDialog = GateHelpers.showUriDialog(answerPanel.host, uri, z, false, "编辑图片", new monitor.DispatchFunction(1, answerPanel, AiTutorPanel.class, "attachEditedImage", "attachEditedImage(Ljava/lang/String;)V", 0, 0, 4));
                    } else if (uri != null && z) {
                        // Deletion errors are passed to a.a_2.k, so the callback still returns
                        // Unit.
                        try {
                            answerPanel.host.getContentResolver().delete(uri, null, null);
                        } catch (Throwable th) {
                            a.a_2.k(th);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 1: {
                    ImageAnswerPanel editor = (ImageAnswerPanel) this.target;
                    Uri uri = (Uri) obj;
                    // A null URI or a closed editor does nothing; otherwise the dialog gets flag,
                    // the editor's removable value and d1.a_2 built with 4 and the editor.
                    if (uri != null && !editor.closed) {
                        Context context = editor.context;
                        boolean answerMode = editor.removable;
                        d1.a_2 onEdited = new d1.a_2(4, editor);
                        editor.dialog = GateHelpers.showUriDialog(context, uri, this.flag, answerMode, "编辑答案图片", onEdited);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    LorreVel store = (LorreVel) this.target;
                    JSONObject json = (JSONObject) obj;
                    int failures;
                    // Example: optInt gives 0 for a missing key, so the first failure stores 1.
                    // With 4 already stored, a failure gives 5, which stores 0 and sets
                    // pinLockedUntil to the clock value plus 30000.
                    if (this.flag) {
                        failures = 0;
                    } else {
                        failures = json.optInt("pinFailures") + 1;
                    }
                    // Five failures in a row lock the PIN for 30 seconds and reset the counter.
                    json.put("pinFailures", failures < 5 ? failures : 0);
                    // store.clock is read only at the lock step and must return a Number. Below
                    // five failures, pinLockedUntil is written as 0, which clears any earlier
                    // lock.
                    json.put("pinLockedUntil", failures >= 5 ? ((Number) store.clock.invoke()).longValue() + 30000 : 0L);
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException e) {
            // The original JSONException propagates without being wrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
