/*
 * Receives Activity Result API callbacks for QuizActivity, with one instance per kind. Each branch
 * reads the action parked on the activity and clears that field before acting, so a given result
 * runs the parked action at most once.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

import cn.zilvbaoapp.android.R;

import java.util.Map;

import monitor.CoroutineTask;
import kotlin.jvm.internal.Intrinsics;

public final class QuizCallback implements androidx.activity.result.ActivityResultCallback {
    public final int getKind;

    public final QuizActivity getActivity;

    public QuizCallback(QuizActivity activity, int kind) {
        getKind = kind;
        getActivity = activity;
    }

    // Kind 0: mic permission result; launch the parked voice-input callback or tell
    // the child permission is needed. Other kinds: run the parked permission request.
    @Override
    public final void onActivityResult(Object result) {
        switch (getKind) {
            case 0: {
                final QuizActivity activity = getActivity;
                // Kind 0 expects a Boolean result, as from a single permission request; other
                // kinds expect a Map.
                final boolean granted = (Boolean) result;
                final kotlin.jvm.functions.Function0 pendingVoiceInput = activity.voiceAction;
                // Cleared before use so a later result cannot run the same voice action again.
                activity.voiceAction = null;
                if (pendingVoiceInput != null) {
                    if (granted) {
                        // Granted: the parked action is wrapped in a CoroutineTask together with
                        // the activity and handed over with the activity's lifecycle scope.
                        z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(activity), null, null, new CoroutineTask(activity, pendingVoiceInput, null, 10), 3);
                    } else {
                        // Denied: the child sees the permission-needed message and the action is
                        // dropped.
                        String permissionRequired = activity.getString(R.string.lorrevel_answer_voice_permission);
                        Intrinsics.checkNotNullExpressionValue(permissionRequired, "getString(...)");
                        activity.showMessage(permissionRequired);
                    }
                }
                return;
            }
            default: {
                final QuizActivity activity = getActivity;
                final Map permissions = (Map) result;
                final QuizActivity instance = QuizActivity.instance;
                Intrinsics.checkNotNullParameter(permissions, "it");
                // The parked request runs whatever the map says about individual permissions.
                final Runnable task = activity.permissionRequest;
                activity.permissionRequest = null;
                if (task != null) {
                    task.run();
                }
                return;
            }
        }
    }

}
