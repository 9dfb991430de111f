/*
 * Draws a round avatar from two stacked ovals and a rounded eye bar, using one anti-aliased Paint
 * and one reused RectF. When raised is false, the inner oval sits offset pixels higher than the
 * outer one, so the outer color shows as a lower rim. When raised is true, both ovals cover the
 * same area and only the inner color shows.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import kotlin.jvm.internal.Intrinsics;

public final class BotAvatarDrawable extends Drawable {
    public final int innerColor;
    public final int outerColor;
    public final int eyeColor;
    public final float offset;
    public final boolean raised;
    public final Paint paint;
    public final RectF rect;

    public BotAvatarDrawable(int i, int i2, int i3, float f, boolean z) {
        this.innerColor = i;
        this.outerColor = i2;
        this.eyeColor = i3;
        this.offset = f;
        this.raised = z;
        Paint paint = new Paint(1);
        this.paint = paint;
        this.rect = new RectF();
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        Intrinsics.checkNotNullExpressionValue(bounds, "getBounds(...)");
        // f shifts the inner oval down. For bounds 0..100 tall and offset 8, raised gives outer
        // and inner both 8..100; otherwise outer is 8..100 and inner is 0..92.
        float f = this.raised ? this.offset : 0.0f;
        Paint paint = this.paint;
        paint.setColor(this.outerColor);
        RectF rectF = this.rect;
        rectF.set(bounds.left, bounds.top + this.offset, bounds.right, bounds.bottom);
        canvas.drawOval(rectF, paint);
        paint.setColor(this.innerColor);
        rectF.set(bounds.left, bounds.top + f, bounds.right, (bounds.bottom - this.offset) + f);
        canvas.drawOval(rectF, paint);
        paint.setColor(this.eyeColor);
        // The eye is placed relative to the inner oval, so its width and height must be read
        // before rectF is overwritten. For an inner oval 100 by 92 at the origin, the eye spans x
        // 20..58 and y 9.2..27.6, with corner radius 9.2.
        float width = rectF.width();
        float height = rectF.height();
        float f2 = rectF.left;
        float f3 = rectF.top;
        rectF.set(0.2f * width + f2, (0.1f * height) + f3, f2 + (0.58f * width), f3 + (0.3f * height));
        canvas.drawRoundRect(rectF, height * 0.1f, height * 0.1f, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the ovals leave the corners of the bounds
        // unpainted.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
