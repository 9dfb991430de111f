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
    public static volatile ForegroundObservation clientFactory;
    // Set by AppLaunchCheckActivity while it waits for the app it launched: called with the package
    // and class of each window the accessibility service accepts.
    public static volatile Function2 settingsHolder;
    public static volatile Function0 sessionHolder;
    // The holders below are set by MathLockService while it is connected and cleared on unbind:
    // quaternary = overlay label show(pkg), tertiary = activePackage(), fallback = quiz card
    // hideTemporarily() on screen lock, primary = launcherSurface(pkg), septenary = quiz card close(),
    // senary = overlay label covers(pkg), quinary = overlay label hide(), octonary = the pending quiz
    // card resumed after unlock.
    public static volatile Function1 quaternaryCache;
    public static volatile Function0 tertiaryCache;
    public static volatile Function0 fallback;
    public static volatile Function1 primaryCache;
    public static volatile Function0 septenaryCache;
    public static volatile Function1 senaryCache;
    public static volatile Function0 quinaryCache;
    public static volatile Function0 octonaryCache;
    // Set by MonitorService: called with each new foreground observation.
    public static volatile Function1 secondaryCache;
    // Called after every window-state event the accessibility service looked at.
    public static volatile Function0 globalAction;
    // True while MonitorService runs.
    public static volatile boolean ready;

    static {
        Boolean initial = Boolean.FALSE;
        // The enabled state starts as false.
        enabledState = kotlinx.coroutines.flow.StateFlowKt.MutableStateFlow(initial);
        enabledObservable = kotlinx.coroutines.flow.FlowKt.asStateFlow(enabledState);
    }

    public static Function0 getFallback() {
        return octonaryCache;
    }

    public static Function0 getSession() {
        return sessionHolder;
    }

    public static boolean isEnabled() {
        // Unboxed on return, so the state must hold a non-null Boolean.
        return (Boolean) enabledState.getValue();
    }
}
