/*
 * Stores each received value into a shared Ref.LongRef, so a callback can hand a result back to
 * the code that owns the holder; both mode branches do the same. A null argument throws
 * NullPointerException on unboxing, and a non-Long throws ClassCastException.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class LongFieldSetter implements Function1 {
    public final Ref.LongRef target;
    public final int mode;

    public LongFieldSetter(Ref.LongRef target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object value) {
        switch (mode) {
            case 0:
                target.element = (Long) value;
                return Unit.INSTANCE;
            default:
                target.element = (Long) value;
                return Unit.INSTANCE;
        }
    }
}
