/*
 * Draws a 20dp white volume icon for the feature showcase, optionally dimmed and struck through
 * with a diagonal line. The icon and the stroke paint are built once from the showcase's activity;
 * each draw fits the icon to the current bounds. Outside alpha and color filter requests have no
 * effect.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.zilvbaoapp.android.R;
import kotlin.jvm.internal.Intrinsics;

public final class VolumeIconDrawable extends Drawable {
    public final FeatureShowcaseView showcase;
    public final boolean dimmed;
    public final Drawable icon;
    public final Paint paint;

    public VolumeIconDrawable(FeatureShowcaseView featureShowcaseView, boolean z) {
        this.showcase = featureShowcaseView;
        this.dimmed = z;
        // Tint -1 is opaque white, matching the strike paint's color.
        this.icon = featureShowcaseView.activity.tintedDrawable(R.drawable.qg_ic_volume, -1);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the round-capped 2dp stroke is used only for the strike
        // line.
        Paint paint = new Paint(1);
        paint.setColor(-1);
        paint.setStrokeWidth(featureShowcaseView.activity.dpFloat(2.0f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint = paint;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        Drawable icon = this.icon;
        // Bounds are applied on every draw, so the icon follows any resize of this drawable.
        icon.setBounds(bounds);
        boolean dimmed = this.dimmed;
        // Dimmed draws at alpha 150 of 255, about 59% opacity.
        icon.setAlpha(dimmed ? 150 : 255);
        icon.draw(canvas);
        if (dimmed) {
            // diagonal strike-through, inset by 12% of the bounds on each side
            float startX = getBounds().width() * 0.12f + getBounds().left;
            float startY = getBounds().height() * 0.12f + getBounds().top;
            // For bounds 0..100 on both axes the line runs from (12, 12) to (88, 88), top-left to
            // bottom-right.
            canvas.drawLine(startX, startY, getBounds().right - getBounds().width() * 0.12f,
                    getBounds().bottom - getBounds().height() * 0.12f, this.paint);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return this.showcase.activity.dp(20);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return this.showcase.activity.dp(20);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the icon may be partly transparent.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
