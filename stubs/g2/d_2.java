package g2;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

/**
 * Stand-in for outside code: the short name under which the code reads kotlinx.coroutines'
 * DefaultIoScheduler, the dispatcher behind Dispatchers.IO. The field holds the real one.
 */
public class d_2 {
    public static final CoroutineDispatcher c = Dispatchers.getIO();
}
