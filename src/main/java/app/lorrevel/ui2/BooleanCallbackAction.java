/*
 * Turns a one-argument callback into a no-argument action that passes a fixed Boolean, chosen once
 * at construction by kind.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// 按 kind 以 false 或 true 调用回调。
public final class BooleanCallbackAction implements Function0 {
    public final int kind;
    public final Function1 callback;

    public BooleanCallbackAction(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // Only kind 0 yields false; every other value, negative ones included, yields true.
        switch (kind) {
            case 0:
                callback.invoke(Boolean.FALSE);
                break;
            default:
                callback.invoke(Boolean.TRUE);
                break;
        }
        return Unit.INSTANCE;
    }

}
