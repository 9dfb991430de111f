package app.lorrevel.ui2;

import kotlin.Lazy;

public abstract class Defaults {
    /**
     * Created once, when the class is first loaded.
     */
    public static final Lazy DEFAULT_CONFIG;

    static {
        DataLoader initializer = new DataLoader(4);
        DEFAULT_CONFIG = kotlin.LazyKt.lazy(initializer);
    }
}
