/*
 * Singleton Kotlin function reference whose invoke rejects a null string and returns y1.i_2.E0 of
 * it as a String; the constructor arguments name it trim on y1.i_2 with arity 1.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class TrimFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public static final TrimFunction INSTANCE = new TrimFunction(1, y1.i_2.class, "trim", "trim(Ljava/lang/String;)Ljava/lang/String;", 1);

    @Override
    public final Object invoke(Object obj) {
        String p0 = (String) obj;
        Intrinsics.checkNotNullParameter(p0, "p0");
        return y1.i_2.E0(p0).toString();
    }

    public TrimFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
