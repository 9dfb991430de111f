package z1;

import kotlinx.coroutines.NonCancellable;

/**
 * Stand-in for outside code: the short name under which the code reads kotlinx.coroutines'
 * NonCancellable. The field holds the real one.
 */
public class f1_2 {
    public static final NonCancellable b = NonCancellable.INSTANCE;
}
