package app.lorrevel.ui2;

import kotlin.Lazy;

public abstract class Defaults {
    /**
     * Created once, when the class is first loaded.
     */
    public static final Lazy DEFAULT_CONFIG;

    static {
        // The build switch of the parent hub's loopback editor (QuizHomeActivity), on in this build:
        // kind 1 answers true.
        DataLoader initializer = new DataLoader(1);
        DEFAULT_CONFIG = kotlin.LazyKt.lazy(initializer);
    }
}
