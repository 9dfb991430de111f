/*
 * Function0 that tears down an overlay. It cancels the coroutine job currently held in the shared
 * ObjectRef, removes the overlay from its container and restores the anchor's
 * importantForAccessibility value. When an insets controller was given, it also sets that
 * controller's light status bar and light navigation bar appearance.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class RemoveOverlayAction2 implements Function0 {
    public final androidx.core.view.WindowInsetsControllerCompat callbacks;
    public final FrameLayout container;
    public final int importanceMode;
    public final FrameLayout overlay;
    public final boolean refreshFlag;
    public final boolean restoreFlag;
    public final ObjectRef state;
    public final View anchor;

    public RemoveOverlayAction2(ObjectRef objectRef, FrameLayout frameLayout, FrameLayout frameLayout2, View view, int i, androidx.core.view.WindowInsetsControllerCompat accessibilityState, boolean z, boolean z2) {
        this.state = objectRef;
        this.container = frameLayout;
        this.overlay = frameLayout2;
        this.anchor = view;
        this.importanceMode = i;
        this.callbacks = accessibilityState;
        this.restoreFlag = z;
        this.refreshFlag = z2;
    }

    @Override
    public final Object invoke() {
        // The job is read from the ObjectRef at call time, so a job stored after this action was
        // created is still cancelled; a null element skips cancellation.
        kotlinx.coroutines.Job overlayController = (kotlinx.coroutines.Job) this.state.element;
        if (overlayController != null) {
            overlayController.cancel(null);
        }
        this.container.removeView(this.overlay);
        this.anchor.setImportantForAccessibility(this.importanceMode);
        androidx.core.view.WindowInsetsControllerCompat accessibilityState = this.callbacks;
        if (accessibilityState != null) {
            // restoreFlag drives the status bar appearance and refreshFlag drives the navigation
            // bar appearance.
            accessibilityState.setAppearanceLightStatusBars(this.restoreFlag);
        }
        if (accessibilityState != null) {
            accessibilityState.setAppearanceLightNavigationBars(this.refreshFlag);
        }
        return kotlin.Unit.INSTANCE;
    }
}
