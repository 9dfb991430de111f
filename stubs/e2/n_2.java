package e2;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Stand-in for outside code: the short name under which the code reads kotlinx.coroutines'
 * MainDispatcherLoader, whose dispatcher is Dispatchers.Main. The field holds the real one.
 */
public class n_2 {
    public static final MainCoroutineDispatcher a = Dispatchers.getMain();
}
