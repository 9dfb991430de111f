package lifecycle;

import androidx.lifecycle.o0_2;

/** Stand-in for outside code: another name of the holder of the shared logger (see i2.a_2). */
public final class ProcessLifecycleHolder {
    public static final o0_2 logger = i2.a_2.a;
}
