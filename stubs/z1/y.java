package z1;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Stand-in for outside code: the short name under which the code calls kotlinx.coroutines'
 * BuildersKt, CoroutineScopeKt and JobKt, merged into one class. Each method hands on to the real
 * one.
 */
public class y {
    public static CoroutineScope a(CoroutineContext context) {
        return CoroutineScopeKt.CoroutineScope(context);
    }

    // The cause argument was folded in: null, as in cancel$default.
    public static void b(CoroutineScope scope) {
        CoroutineScopeKt.cancel(scope, null);
    }

    public static void d(CoroutineContext context) {
        JobKt.ensureActive(context);
    }

    // As launch$default: mask bit 1 selects EmptyCoroutineContext, bit 2 CoroutineStart.DEFAULT.
    public static Job l(CoroutineScope scope, CoroutineContext context, CoroutineStart start,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ?> block, int mask) {
        if ((mask & 1) != 0) {
            context = EmptyCoroutineContext.INSTANCE;
        }
        if ((mask & 2) != 0) {
            start = CoroutineStart.DEFAULT;
        }
        return BuildersKt.launch(scope, context, start, block);
    }

    public static Object s(CoroutineContext context,
            Function2<? super CoroutineScope, ? super Continuation<? super Object>, ?> block)
            throws InterruptedException {
        return BuildersKt.runBlocking(context, block);
    }
}
