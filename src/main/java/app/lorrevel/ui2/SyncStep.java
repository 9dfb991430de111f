/*
 * A Function1 whose constructor picks one of two behaviors. Kind 0 wraps another function: it
 * counts each part passed in, records on the first call the milliseconds since startTime, then
 * forwards the part. Kind 1 writes an updated app selection into a JSON object; when the selected
 * apps differ from the initial ones, it first resets the round at startTime and bumps
 * roundRevision. Checked exceptions are rethrown unchecked.
 */
package app.lorrevel.ui2;

import android.os.SystemClock;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;
import kotlin.Unit;

import org.json.JSONObject;

public final class SyncStep implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final long startTime;
    public final Object next;

    public SyncStep(final IntRef counter, final LongRef firstDelay, final long startTime, final Function1 next) {
        this.kind = 0;
        this.first = counter;
        this.second = firstDelay;
        this.startTime = startTime;
        this.next = next;
    }

    public SyncStep(final AppManagementSelection initial, final AppManagementSelection updated, final LorreVel store, final long startTime) {
        this.kind = 1;
        this.first = initial;
        this.second = updated;
        this.next = store;
        this.startTime = startTime;
    }

    @Override
    public Object invoke(Object value) {
        try {
            switch(this.kind) {
                case 0: {
                    String s = (String)value;
                    Intrinsics.checkNotNullParameter(s, "part");
                    IntRef counter = (IntRef)this.first;
                    int count = counter.element;
                    counter.element = count + 1;
                    // The check reads the count before the increment, so only the first part sets
                    // the delay; startTime must use the same elapsedRealtime clock.
                    if(count == 0) {
                        ((LongRef)this.second).element = SystemClock.elapsedRealtime() - this.startTime;
                    }
                    ((Function1)this.next).invoke(s);
                    return Unit.INSTANCE;
                }
                default: {
                    JSONObject json = (JSONObject)value;
                    Intrinsics.checkNotNullParameter(json, "it");
                    // Only allSelected is compared, so a change of mode or exclusions alone starts
                    // no new round.
                    if(!((AppManagementSelection)this.first).allSelected().equals(((AppManagementSelection)this.second).allSelected())) {
                        LorreVel.resetRound(json, this.startTime);
                        // optLong returns 0 when roundRevision is absent, so the first bump writes
                        // 1.
                        json.put("roundRevision", json.optLong("roundRevision") + 1L);
                    }
                    LorreVel.writePackageSelection(json, (AppManagementSelection)this.second);
                    return Unit.INSTANCE;
                }
            }
        }
        catch(Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
