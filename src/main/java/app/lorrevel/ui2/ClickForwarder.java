/*
 * Click listener that first runs the tooltip scheduler's action, then forwards the click to the
 * tooltip's bar view when that bar is enabled. Both kind values take the same steps.
 */
package app.lorrevel.ui2;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    public final int kind;
    public final AnchoredTooltip tooltip;

    public ClickForwarder(AnchoredTooltip anchoredTooltip, int kind) {
        this.kind = kind;
        this.tooltip = anchoredTooltip;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                AnchoredTooltip anchoredTooltip = this.tooltip;
                anchoredTooltip.scheduler.action.invoke();
                View bar = anchoredTooltip.bar;
                // A disabled bar still gets the scheduled action but receives no click.
                if (bar.isEnabled()) {
                    bar.performClick();
                }
                break;
            default:
                AnchoredTooltip anchoredTooltip2 = this.tooltip;
                anchoredTooltip2.scheduler.action.invoke();
                View bar2 = anchoredTooltip2.bar;
                if (bar2.isEnabled()) {
                    bar2.performClick();
                }
                break;
        }
    }
}
