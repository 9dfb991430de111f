package app.lorrevel.ui2;

/**
 * Shared instance. Each a() call returns the current wall-clock time in milliseconds as a Long.
 */
public final class CurrentTimeMillisFunction extends q1.f_2 implements p1.a_2 {
    public static final CurrentTimeMillisFunction INSTANCE = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override // p1.a_2
    public final Object a() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
