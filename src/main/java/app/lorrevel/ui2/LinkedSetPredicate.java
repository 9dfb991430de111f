/*
 * Membership test over a shared set, usable as a filter function.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function1;

// 判断传入的字符串是否在集合中
public final class LinkedSetPredicate implements Function1 {
    public final int kind;
    public final LinkedHashSet allowed;

    public LinkedSetPredicate(LinkedHashSet allowed, int kind) {
        this.kind = kind;
        this.allowed = allowed;
    }

    @Override
    public final Object invoke(Object item) {
        switch (kind) {
            case 0:
                // Both kinds behave the same; an item that is not a String throws
                // ClassCastException, and the Boolean is returned boxed.
                return allowed.contains((String) item);
            default:
                return allowed.contains((String) item);
        }
    }
}
