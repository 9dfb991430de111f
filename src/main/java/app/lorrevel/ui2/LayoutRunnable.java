/*
 * Runnable that calls owner.animateEntrance(layout) when run, so the entrance animation can be
 * posted to run later.
 */
package app.lorrevel.ui2;

import android.widget.LinearLayout;

public final class LayoutRunnable implements Runnable {
    public final int mode;
    public final GateActivityBase owner;
    public final LinearLayout layout;

    public LayoutRunnable(GateActivityBase gateActivityBase, LinearLayout linearLayout, int mode) {
        this.mode = mode;
        this.owner = gateActivityBase;
        this.layout = linearLayout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both branches make the same call, so every mode value, 0 or not, animates the layout.
        switch (this.mode) {
            case 0:
                this.owner.animateEntrance(this.layout);
                break;
            default:
                this.owner.animateEntrance(this.layout);
                break;
        }
    }
}
