/*
 * Forwards a picked time to a callback as minutes since midnight.
 */
package app.lorrevel.ui2;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import app.velbetra.android.lorrevel.ParentRulesActivity;

public final class TimePickedListener implements TimePickerDialog.OnTimeSetListener {
    public final kotlin.jvm.functions.Function1 callback;

    public TimePickedListener(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public final void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
        int i = ParentRulesActivity.STATIC_MARKER;
        // The value ranges from 0 to 1439: 7:30 gives 450 and 23:59 gives 1439.
        Integer num = Integer.valueOf((hourOfDay * 60) + minute);
        this.callback.invoke(num);
    }
}
