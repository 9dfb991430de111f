package app.lorrevel.ui2;

import java.time.LocalDate;

public final class LocalDateParser extends q1.f_2 implements p1.l_2 {
    /**
     * Shared function wrapping LocalDate.parse. Input must be an ISO date such as 2024-01-31, or
     * DateTimeParseException is thrown.
     */
    public static final LocalDateParser parser = new LocalDateParser(1, LocalDate.class, "parse", "parse(Ljava/lang/CharSequence;)Ljava/time/LocalDate;", 0);

    @Override // p1.l_2
    public final Object i(Object obj) {
        return LocalDate.parse((CharSequence) obj);
    }

    public LocalDateParser(int i, Class cls, String str, String str2, int i2) {
        super(i, cls, str, str2, i2);
    }
}
