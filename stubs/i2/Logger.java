package i2;

/** Stand-in for outside code: another name the code uses for the shared logger (see androidx.lifecycle.o0_2). */
public final class Logger {
    public static void d() {
        androidx.lifecycle.o0_2.d(new Object[0]);
    }
}
