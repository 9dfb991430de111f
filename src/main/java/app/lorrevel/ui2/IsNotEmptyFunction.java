/*
 * Provides a Function1 that reports whether a String has non-zero length, with reflection metadata
 * that describes it as a reference to StringsKt.isNotEmpty. IS_NOT_EMPTY is a shared instance of
 * it.
 */
package app.lorrevel.ui2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyFunction extends FunctionReferenceImpl implements Function1 {
    public static final IsNotEmptyFunction IS_NOT_EMPTY = new IsNotEmptyFunction(1, StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    public IsNotEmptyFunction(int arity, Class owner, String name, String signature, int kind) {
        super(arity, owner, name, signature, kind);
    }

    @Override
    public final Object invoke(Object receiver) {
        // A non-String argument fails this cast, and null fails the check below, so only non-null
        // strings produce a Boolean.
        String p0 = (String) receiver;
        Intrinsics.checkNotNullParameter(p0, "p0");
        return p0.length() > 0;
    }
}
