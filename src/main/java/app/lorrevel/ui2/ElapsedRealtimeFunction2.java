package app.lorrevel.ui2;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Shared function reference to SystemClock.elapsedRealtime. It counts milliseconds since boot,
 * including deep sleep, and is unaffected by wall-clock changes, so it suits measuring durations.
 */
public final class ElapsedRealtimeFunction2 extends FunctionReferenceImpl implements Function0 {
    public static final ElapsedRealtimeFunction2 INSTANCE = new ElapsedRealtimeFunction2(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J", 0);

    public ElapsedRealtimeFunction2(int arity, Class cls, String str, String str2, int flags) {
        super(arity, cls, str, str2, flags);
    }

    @Override
    public final Object invoke() {
        return Long.valueOf(SystemClock.elapsedRealtime());
    }
}
