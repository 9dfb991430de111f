package app.lorrevel.ui2;

import c1.f_2;

public abstract class Defaults {
    /**
     * Created once, when the class is first loaded.
     */
    public static final f_2 DEFAULT_CONFIG;

    static {
        MessageBubbleRenderer initializer = new MessageBubbleRenderer(4);
        DEFAULT_CONFIG = new f_2(initializer);
    }
}
