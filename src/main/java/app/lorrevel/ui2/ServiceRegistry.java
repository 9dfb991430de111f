package app.lorrevel.ui2;

import kotlin.jvm.functions.Function0;

import runtime.FactoryProvider;
import runtime.RootProvider;
import runtime.SingletonProvider;

import app.usage.ForegroundObservation;

/**
 * Static holders shared process-wide. The provider fields are volatile, so a write on one thread
 * is seen by readers on others.
 */
public abstract class ServiceRegistry {
    public static final kotlinx.coroutines.flow.StateFlow enabledObservable;
    public static final kotlinx.coroutines.flow.MutableStateFlow enabledState;
    public static volatile ForegroundObservation clientFactory;
    public static volatile ActionRunner settingsHolder;
    public static volatile RootProvider sessionHolder;
    public static volatile SingletonProvider quaternaryCache;
    public static volatile FactoryProvider tertiaryCache;
    public static volatile FactoryProvider fallback;
    public static volatile SingletonProvider primaryCache;
    public static volatile FactoryProvider septenaryCache;
    public static volatile SingletonProvider senaryCache;
    public static volatile FactoryProvider quinaryCache;
    public static volatile FactoryProvider octonaryCache;
    public static volatile SingletonProvider secondaryCache;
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
