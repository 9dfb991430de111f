package b2;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

/**
 * Stand-in for outside code: the short name under which the code calls kotlinx.coroutines'
 * channels.ChannelKt. Each method hands on to the real one.
 */
public class j_2 {
    // Channel(capacity): onBufferOverflow SUSPEND and no onUndeliveredElement folded in.
    public static <E> Channel<E> a(int capacity) {
        return ChannelKt.Channel(capacity, BufferOverflow.SUSPEND, null);
    }
}
