/*
 * Maps raw integer event codes to EventType values. It checks startedCodes first, then the single
 * paused and stopped codes, then screenOffCodes.
 */
package app.usage;

import a.a_2;
import d1.j_2;

import java.util.Set;

public abstract class EventTypes {

    public static final Set startedCodes = a_2.O(1);

    public static final Set screenOffCodes = j_2.j0(new Integer[]{16, 26});

    public static final EventType toEventType(int i) {
        if (startedCodes.contains(Integer.valueOf(i))) {
            return EventType.APP_STARTED;
        }
        if (i == 2) {
            return EventType.APP_PAUSED;
        }
        if (i == 23) {
            return EventType.APP_STOPPED;
        }
        if (screenOffCodes.contains(Integer.valueOf(i))) {
            return EventType.SCREEN_OFF;
        }
        // Any other code maps to null, so callers must handle a missing type.
        return null;
    }
}
