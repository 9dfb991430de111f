/*
 * Paints its bounds as two opaque bands, with the split set by a value read from source on every
 * draw. The part above the split is filled with color and the part below with white.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import kotlin.jvm.internal.Intrinsics;

public final class SplitBarDrawable extends Drawable {
    public final d1.ActionCallable source;
    public final Paint paint;
    public int fixedHeight;
    public int color;

    public SplitBarDrawable(d1.ActionCallable actionCallable) {
        this.source = actionCallable;
        this.paint = new Paint();
        this.color = Color.rgb(76, 104, 255);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // The split is bounds.top plus the source value plus a height: fixedHeight when positive,
        // otherwise half the bounds height. For bounds 0..100, a source value of 10 and
        // fixedHeight 0, the split is at 60, so 0..60 is colored and 60..100 is white.
        int position = ((Number) this.source.invoke()).intValue() + getBounds().top;
        int height = this.fixedHeight;
        if (height <= 0) {
            height = getBounds().height() / 2;
        }
        int i = position + height;
        Paint paint = this.paint;
        paint.setColor(this.color);
        canvas.drawRect(getBounds().left, getBounds().top, getBounds().right, i, paint);
        paint.setColor(-1);
        canvas.drawRect(getBounds().left, i, getBounds().right, getBounds().bottom, paint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -1 is PixelFormat.OPAQUE.
        return -1;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
