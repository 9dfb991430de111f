/*
 * Shows a text bubble with an icon that points at an anchor view, placed above or below it inside
 * a TooltipHost. The constructor builds a blocker view and the label, adds both to the host, and
 * passes their clicks to ClickForwarder with codes 0 and 1. layoutBubble then places the label
 * using anchorBounds and moves the notch of its NotchDrawable to the anchor's centre.
 */
package app.lorrevel.ui2;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AnchoredTooltip {
    public final View anchor;

    public final boolean above;
    public final TooltipHost host;
    /**
     * layoutBubble reads this as the anchor's rectangle in the same coordinates used by
     * label.layout, so it must be filled before each layout.
     */
    public final RectF anchorBounds = new RectF();
    public final View blocker;
    public final NotchDrawable background;
    public final TextView label;

    public AnchoredTooltip(TooltipHost host, View anchor, int labelResId, int iconResId, boolean above) {
        this.host = host;
        this.anchor = anchor;
        this.above = above;

        GateActivityBase ui = host.activity;

        View blockerView = new View(ui);
        blockerView.setImportantForAccessibility(2);
        blockerView.setOnClickListener(new ClickForwarder(this, 0));
        blocker = blockerView;

        background = new NotchDrawable(host, above);

        TextView label = new TextView(ui);
        label.setText(labelResId);
        label.setTextSize(14);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(ColorPalette.slate900);
        label.setGravity(16);
        int padV = ui.dp(10);
        // The extra 8dp goes on the side facing the anchor, leaving room for the notch: the top
        // when the bubble sits below, and the bottom when it sits above.
        int padVNotched = (above ? 0 : ui.dp(8)) + padV;
        int padVNotched2 = ui.dp(8) + padV;
        label.setPadding(ui.dp(12), padVNotched, ui.dp(12), above ? padVNotched2 : padV);
        label.setBackground(background);
        label.setElevation(ui.dpFloat(6.0f));
        Drawable drawable = ui.tintedDrawable(iconResId, above ? ColorPalette.indigo600 : ColorPalette.systemGreenLight);
        drawable.setBounds(0, 0, ui.dp(18), ui.dp(18));
        label.setCompoundDrawablesRelative(drawable, null, null, null);
        label.setCompoundDrawablePadding(ui.dp(6));
        label.setFocusable(true);
        label.setOnClickListener(new ClickForwarder(this, 1));
        this.label = label;

        host.addView(blocker, new FrameLayout.LayoutParams(0, 0));
        host.addView(label, new FrameLayout.LayoutParams(-2, -2));
    }

    public final void layoutBubble(int widthLimitE, int widthLimitN) {
        // If there is no room between the limits, the label keeps its previous layout.
        if (widthLimitN <= widthLimitE) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(widthLimitN - widthLimitE, Integer.MIN_VALUE);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        label.measure(widthSpec, heightSpec);

        RectF anchorBounds = this.anchorBounds;
        // Example: an anchor centre of 200 and a label width of 120 give a candidate x of 140.
        // This is passed along with widthLimitE and widthLimitN minus the width.
        int x = i0.k_2.s((int) anchorBounds.centerX() - label.getMeasuredWidth() / 2, widthLimitE, widthLimitN - label.getMeasuredWidth());
        int y = this.above
            ? (int) anchorBounds.top - label.getMeasuredHeight() - host.activity.dp(6)
            : (int) anchorBounds.bottom + host.activity.dp(8);

        // The notch offset is measured from the label's left edge; with x at 140 and a centre of
        // 200 it is 60, the middle of the label. The path is rebuilt only when this offset
        // changes.
        float notchEdgeX = anchorBounds.centerX() - x;
        NotchDrawable background = this.background;
        if (background.notchX != notchEdgeX) {
            background.notchX = notchEdgeX;
            background.updatePath();
            background.invalidateSelf();
        }

        label.layout(x, y, label.getMeasuredWidth() + x, label.getMeasuredHeight() + y);
        // The outline is refreshed so the elevation shadow follows the new bounds and notch.
        label.invalidateOutline();
    }
}
