/*
 * Each ref is read when the detach happens, not when the listener is built, so whatever Job a ref
 * holds at that moment is the one cancelled, including a Job stored or replaced after
 * construction.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.LinearLayout;

import kotlin.jvm.internal.Ref;

/**
 * When the container leaves the window, cancels each Job held in the three refs.
 */
public final class ControllerDetachListener implements View.OnAttachStateChangeListener {
    public final LinearLayout container;
    public final Ref.ObjectRef first;
    public final Ref.ObjectRef second;
    public final Ref.ObjectRef third;

    public ControllerDetachListener(LinearLayout linearLayout, Ref.ObjectRef objectRef, Ref.ObjectRef objectRef2, Ref.ObjectRef objectRef3) {
        super();
        this.container = linearLayout;
        this.first = objectRef;
        this.second = objectRef2;
        this.third = objectRef3;
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewAttachedToWindow(View view) {
    }

    @Override // android.view.View.OnAttachStateChangeListener
    public final void onViewDetachedFromWindow(View view) {
        // Removing itself first makes this one-shot: if the container is attached and detached
        // again later, nothing more is cancelled.
        this.container.removeOnAttachStateChangeListener(this);
        kotlinx.coroutines.Job firstJob = (kotlinx.coroutines.Job) this.first.element;
        // A ref still holding null means no Job was stored, so it is skipped; cancel(null) passes
        // no cause.
        if (firstJob != null) {
            firstJob.cancel(null);
        }
        kotlinx.coroutines.Job secondJob = (kotlinx.coroutines.Job) this.second.element;
        if (secondJob != null) {
            secondJob.cancel(null);
        }
        kotlinx.coroutines.Job thirdJob = (kotlinx.coroutines.Job) this.third.element;
        if (thirdJob != null) {
            thirdJob.cancel(null);
        }
    }
}
