/*
 * Wraps LocalDate.parse as a Kotlin Function1, so a CharSequence can be mapped to a LocalDate
 * wherever a function value is expected.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

public final class LocalDateParser extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    /**
     * One shared instance; it has no state, so it can be reused anywhere.
     */
    public static final LocalDateParser parser = new LocalDateParser(1, LocalDate.class, "parse", "parse(Ljava/lang/CharSequence;)Ljava/time/LocalDate;", 0);

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument must be a CharSequence in LocalDate.parse's ISO format; anything else
        // throws.
        return LocalDate.parse((CharSequence) obj);
    }

    public LocalDateParser(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }
}
