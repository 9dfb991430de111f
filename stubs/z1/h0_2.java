package z1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Stand-in for outside code: the short name under which the code reads kotlinx.coroutines'
 * Dispatchers.Default. The field holds the real one.
 */
public class h0_2 {
    public static final CoroutineDispatcher a = Dispatchers.getDefault();
}
