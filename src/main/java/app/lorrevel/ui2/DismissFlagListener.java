/*
 * Dialog click listener that sets a shared boolean box to true on any button of any dialog it is
 * attached to.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

public final class DismissFlagListener implements DialogInterface.OnClickListener {
    public final kotlin.jvm.internal.Ref.BooleanRef flag;

    public DismissFlagListener(kotlin.jvm.internal.Ref.BooleanRef booleanRef) {
        this.flag = booleanRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.flag.element = true;
    }
}
