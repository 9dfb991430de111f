package b2;

import kotlinx.coroutines.channels.BufferOverflow;

/**
 * Stand-in for outside code: the short name under which the code reads kotlinx.coroutines'
 * channels.BufferOverflow. The field holds the real constant.
 */
public class a_2 {
    public static final BufferOverflow SUSPEND = BufferOverflow.SUSPEND;
}
