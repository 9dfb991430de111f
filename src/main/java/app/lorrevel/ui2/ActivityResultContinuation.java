package app.lorrevel.ui2;

import android.app.Activity;
import android.content.Intent;

/**
 * Resume state for launchAndMonitor. Its fields carry that method's values across suspension.
 */
public final class ActivityResultContinuation extends i1.c_2 {
    public Activity activity;
    public final ChildModeController controller;
    public Intent intent;
    public String pkgName;
    public q1.f_2 ref;
    public Exception error;
    public Object result;
    public int label;

    public ActivityResultContinuation(ChildModeController childModeController, i1.c_2 continuation) {
        super(continuation);
        this.controller = childModeController;
    }

    @Override
    public final Object k(Object obj) {
        this.result = obj;
        // Stores the resumed value and sets the sign bit of label, then re-enters launchAndMonitor
        // with null arguments and this object.
        this.label |= Integer.MIN_VALUE;
        return this.controller.launchAndMonitor(null, null, null, null, this);
    }
}
