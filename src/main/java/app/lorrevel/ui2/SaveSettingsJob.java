package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.velbetra.android.lorrevel.QuizHomeActivity;

/**
 * Saves a learning mode's settings from the mode dialog: the checked save (ChallengeContinuation
 * variant 1) runs on the IO dispatcher; on success the dialog closes and the home screen is
 * rebuilt, on failure the button is enabled again and the error is shown in errorView.
 */
public final class SaveSettingsJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public int label;
    public final QuizHomeActivity context;
    public final QuizHomeActivity activity;
    public final String mode;
    public final GateSettings expected;
    public final GateSettings updated;
    public final AlertDialog dialog;
    public final String title;
    public final Button submitButton;
    public final TextView errorView;

    public SaveSettingsJob(QuizHomeActivity context, QuizHomeActivity activity, String mode, GateSettings expected, GateSettings updated, AlertDialog dialog, String title, Button submitButton, TextView errorView, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.activity = activity;
        this.mode = mode;
        this.expected = expected;
        this.updated = updated;
        this.dialog = dialog;
        this.title = title;
        this.submitButton = submitButton;
        this.errorView = errorView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SaveSettingsJob) create(obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new SaveSettingsJob(context, activity, mode, expected, updated, dialog, title, submitButton, errorView, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Throwable error = null;
        switch (this.label) {
            case 0:
                this.label = 1;
                try {
                    Object result = kotlinx.coroutines.BuildersKt.withContext(kotlinx.coroutines.Dispatchers.getIO(),
                            new ChallengeContinuation(context, activity, mode, expected, updated, null), this);
                    if (result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        return result;
                    }
                } catch (Throwable th) {
                    error = th;
                }
                break;
            case 1:
                if (obj instanceof kotlin.Result.Failure) {
                    error = ((kotlin.Result.Failure) obj).exception;
                }
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        if (error instanceof java.util.concurrent.CancellationException) {
            // The screen went away: nothing is left to update.
            throw (java.util.concurrent.CancellationException) error;
        }
        if (error == null) {
            // Skipped when no change listener is set.
            kotlin.jvm.functions.Function0 changeListener = ServiceRegistry.getChangeListener();
            if (changeListener != null) {
                changeListener.invoke();
            }
            dialog.dismiss();
            activity.showMessage("已启用" + title);
            activity.buildHomeView();
        } else {
            // The button is usable again, so the parent can correct the form and retry.
            submitButton.setEnabled(true);
            String message = error.getMessage();
            errorView.setText(message != null ? message : "保存失败，请重试");
            errorView.setVisibility(0);
        }
        return kotlin.Unit.INSTANCE;
    }
}
