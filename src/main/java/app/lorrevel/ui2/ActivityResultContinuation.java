/*
 * Saved state for a suspended ChildModeController.launchAndMonitor call: the fields keep its
 * locals (activity, intent, package name, function reference, error) and the step reached in label
 * between suspensions.
 */
package app.lorrevel.ui2;

import android.app.Activity;
import android.content.Intent;

public final class ActivityResultContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Activity activity;
    public final ChildModeController controller;
    public Intent intent;
    public String pkgName;
    public kotlin.jvm.internal.FunctionReferenceImpl ref;
    public Exception error;
    public Object result;
    public int label;

    public ActivityResultContinuation(ChildModeController childModeController, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.controller = childModeController;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering launchAndMonitor, the Kotlin convention by
        // which a suspend function recognises a resumed frame.
        this.label |= Integer.MIN_VALUE;
        return this.controller.launchAndMonitor(null, null, null, null, this);
    }
}
