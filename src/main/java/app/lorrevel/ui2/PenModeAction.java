/*
 * A no-argument action that sets a ScratchView's tool to PEN for kind 0 and to ERASER for any
 * other kind. It then calls ScratchpadHost.updateToolButtons with the stored buttons, context and
 * view. The tool is assigned before that call, so updateToolButtons receives a view whose tool has
 * already changed.
 */
package app.lorrevel.ui2;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PenModeAction implements Function0 {
    public final int kind;
    public final androidx.appcompat.widget.AppCompatButton callback;
    public final androidx.appcompat.widget.AppCompatButton callback2;
    public final androidx.appcompat.widget.AppCompatButton callback3;
    public final androidx.appcompat.widget.AppCompatButton callback4;
    public final androidx.appcompat.widget.AppCompatButton callback5;
    public final Context context;
    public final ScratchView scratch;

    /**
     * The values are stored so they can be passed back to updateToolButtons in its order:
     * callback, context, view, then callback2 through callback5.
     */
    public PenModeAction(ScratchView scratchView, androidx.appcompat.widget.AppCompatButton callback, Context context, androidx.appcompat.widget.AppCompatButton callback2, androidx.appcompat.widget.AppCompatButton callback3, androidx.appcompat.widget.AppCompatButton callback4, androidx.appcompat.widget.AppCompatButton callback5, int i) {
        this.kind = i;
        this.scratch = scratchView;
        this.callback = callback;
        this.context = context;
        this.callback2 = callback2;
        this.callback3 = callback3;
        this.callback4 = callback4;
        this.callback5 = callback5;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        // Both branches return Unit and differ only in the tool they assign.
        switch (i) {
            case 0:
                ScratchView scratchView = this.scratch;
                scratchView.tool = ScratchTool.PEN;
                ScratchpadHost.updateToolButtons(this.callback, this.context, scratchView, this.callback2, this.callback3, this.callback4, this.callback5);
                break;
            default:
                ScratchView scratchView2 = this.scratch;
                scratchView2.tool = ScratchTool.ERASER;
                ScratchpadHost.updateToolButtons(this.callback, this.context, scratchView2, this.callback2, this.callback3, this.callback4, this.callback5);
                break;
        }
        return unit;
    }
}
