/*
 * Draws a pill-shaped progress bar: a solid track over the full bounds and, for positive progress,
 * a vertically graded fill starting at the left edge.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import kotlin.jvm.internal.Intrinsics;

public final class ProgressBarDrawable extends ChartDrawable {
    public float progress;

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float radius = getBounds().height() / 2.0f;
        Paint paint = this.paint;
        paint.setColor(-2239754);
        // The fill uses the same paint, so the previous draw's shader must be cleared before the
        // track is painted.
        paint.setShader(null);
        canvas.drawRoundRect(new RectF(getBounds()), radius, radius, paint);
        if (this.progress <= 0.0f) {
            return;
        }
        paint.setShader(new LinearGradient(0.0f, getBounds().top, 0.0f, getBounds().bottom, -4788680, -10240758, Shader.TileMode.CLAMP));
        // The fill width is the bounds width times progress: at 0.25 on a 200 px bar, the fill
        // ends 50 px from the left.
        canvas.drawRoundRect(getBounds().left, getBounds().top, getBounds().left + (getBounds().width() * this.progress), getBounds().bottom, radius, radius, paint);
    }
}
