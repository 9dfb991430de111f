package app.lorrevel.ui2;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.usage.ForegroundObservation;

/**
 * Static holders shared process-wide. The provider fields are volatile, so a write on one thread
 * is seen by readers on others.
 */
public abstract class ServiceRegistry {
    public static final kotlinx.coroutines.flow.StateFlow enabledObservable;
    public static final kotlinx.coroutines.flow.MutableStateFlow enabledState;
    // The last foreground observation of the accessibility service (MathLockService).
    public static volatile ForegroundObservation lastObservation;
    // Set by AppLaunchCheckActivity while it waits for the app it launched: called with the package
    // and class of each window the accessibility service accepts.
    public static volatile Function2 windowListener;
    public static volatile Function0 changeListener;
    // The holders below are set by MathLockService while it is connected and cleared on unbind:
    // the overlay label's show(pkg), hide() and covers(pkg), the quiz card's close(), its
    // hideTemporarily() on screen lock and the pending card resumed after unlock.
    public static volatile Function1 showOverlayLabel;
    public static volatile Function0 activePackage;
    public static volatile Function0 hideQuizCard;
    public static volatile Function1 launcherSurface;
    public static volatile Function0 closeQuizCard;
    public static volatile Function1 overlayLabelCovers;
    public static volatile Function0 hideOverlayLabel;
    public static volatile Function0 resumeQuizCard;
    // Set by MonitorService: called with each new foreground observation.
    public static volatile Function1 observationListener;
    // Called after every window-state event the accessibility service looked at.
    public static volatile Function0 afterWindowEvent;
    // True while MonitorService runs.
    public static volatile boolean ready;

    static {
        Boolean initial = Boolean.FALSE;
        // The enabled state starts as false.
        enabledState = kotlinx.coroutines.flow.StateFlowKt.MutableStateFlow(initial);
        enabledObservable = kotlinx.coroutines.flow.FlowKt.asStateFlow(enabledState);
    }

    public static Function0 getResumeQuizCard() {
        return resumeQuizCard;
    }

    public static Function0 getChangeListener() {
        return changeListener;
    }

    public static boolean isEnabled() {
        // Unboxed on return, so the state must hold a non-null Boolean.
        return (Boolean) enabledState.getValue();
    }
}
