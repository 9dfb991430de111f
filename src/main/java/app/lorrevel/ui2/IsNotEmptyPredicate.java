/*
 * Singleton function reference that tests whether a string has at least one character and returns
 * a boxed Boolean. A null argument throws from the not-null check instead of counting as empty,
 * and the empty string gives false.
 */
package app.lorrevel.ui2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class IsNotEmptyPredicate extends FunctionReferenceImpl implements Function1 {
    /**
     * The reference metadata names StringsKt.isNotEmpty with arity 1, but invoke does the length
     * test itself.
     */
    public static final IsNotEmptyPredicate INSTANCE = new IsNotEmptyPredicate(1, StringsKt.class, "isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        Intrinsics.checkNotNullParameter(p0, "p0");
        return Boolean.valueOf(p0.length() > 0);
    }

    public IsNotEmptyPredicate(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }
}
