/*
 * Keeps one selectable tab's icon and label, and restyles them only when the selection actually
 * changes, taking the activity from the owning sheet.
 */
package app.lorrevel.ui2;

import android.graphics.drawable.Drawable;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.graphics.ColorUtils;

public final class SelectableTabView {
    public final int accentColor;
    public final int backgroundColor;
    public final ImageView icon;
    public final int iconResId;
    public final TextView label;
    /**
     * Starts as null, so the first setSelected call always applies styling.
     */
    public Boolean selected;

    public final void setSelected(boolean checked) {
        GateActivityBase activity = this.owner.activity;
        if(Intrinsics.areEqual(this.selected, checked)) {
            return;
        }

        this.selected = checked;
        // Selected: the icon is tinted -1 on an accent gradient darkened 12% toward -16777216 and
        // scaled to 1.08. Unselected: the icon is accent-tinted on the pale rounded background at
        // scale 1.
        int iconColor = checked ? -1 : this.accentColor;
        Drawable drawable = activity.tintedDrawable(this.iconResId, iconColor);
        ImageView icon = this.icon;
        icon.setImageDrawable(drawable);
        icon.setBackground((!checked ? GateActivityBase.roundedBackground(activity, this.backgroundColor, 15, null, 12) : activity.diagonalGradient(this.accentColor, ColorUtils.blendARGB(this.accentColor, -16777216, 0.12f), 15)));
        ViewPropertyAnimator animator = icon.animate();
        float scale = 1f;
        ViewPropertyAnimator scaled = animator.scaleX((!checked ? scale : 1.08f)).scaleY((!checked ? scale : 1.08f));
        scaled.setDuration(220L).start();
        // The label takes the accent when selected and slate900 otherwise.
        int textColor = checked ? this.accentColor : ColorPalette.slate900;
        this.label.setTextColor(textColor);
    }

    public SelectableTabView(ChildHomeSheet owner, int accentColor, ImageView icon, TextView label, int iconResId) {
        this.owner = owner;
        this.accentColor = accentColor;
        this.icon = icon;
        this.label = label;
        this.iconResId = iconResId;
        // Computed once as the accent blended 88% toward -1, and used as the unselected icon
        // background.
        this.backgroundColor = ColorUtils.blendARGB(accentColor, -1, 0.88f);
    }

    public final ChildHomeSheet owner;

}
