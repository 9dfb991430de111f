package i2;

import androidx.lifecycle.o0_2;

/** Stand-in for outside code: the holder of the shared logger (see androidx.lifecycle.o0_2). */
public final class a_2 {
    public static final o0_2 a = new o0_2(0);
}
