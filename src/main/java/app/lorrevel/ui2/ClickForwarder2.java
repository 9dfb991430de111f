/*
 * Click listener that runs a stored Function0 on every click; the mode field only tags the
 * instance, since each branch of onClick, including the default, invokes the same action.
 */
package app.lorrevel.ui2;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ClickForwarder2 implements View.OnClickListener {
    public final int mode;
    public final Function0 action;

    public ClickForwarder2(Function0 action, int i) {
        this.mode = i;
        this.action = action;
    }

    /**
     * The GateActivityBase argument is not stored; mode 4 has no case of its own and so falls to
     * the default branch.
     */
    public ClickForwarder2(GateActivityBase gateActivityBase, Function0 action) {
        this.mode = 4;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            case 2:
                this.action.invoke();
                return;
            case 3:
                this.action.invoke();
                return;
            default:
                this.action.invoke();
                return;
        }
    }
}
