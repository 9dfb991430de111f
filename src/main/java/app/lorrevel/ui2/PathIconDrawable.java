/*
 * Draws a fixed icon path, built once in the constructor, in one color, scaled uniformly to fit
 * inside the drawable's bounds and centered there.
 */
package app.lorrevel.ui2;

public final class PathIconDrawable extends app.lorrevel.ui2.ChartDrawable {

    public PathIconDrawable() {
        path = app.lorrevel.ui2.GateHelpers.buildBoltPath();
    }

    public final android.graphics.Path path;

    @Override
    public final void draw(android.graphics.Canvas canvas) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(canvas, "canvas");
        int width = getBounds().width();
        float scaleByWidth = (float) width / 30.0F;
        int height = getBounds().height();
        float scaleByHeight = (float) height / 38.0F;
        // The scaling treats the path as spanning a 30 by 38 box, and taking the smaller ratio
        // keeps its aspect. Example: bounds of 60x38 give ratios 2 and 1, so scale is 1, and
        // translateX = centerX - 15 centers the 30-wide shape.
        float scale = Math.min(scaleByWidth, scaleByHeight);
        android.graphics.Paint paint = this.paint;
        paint.setColor(-12219640);
        int save = canvas.save();
        try {
            float centerX = getBounds().exactCenterX();
            float translateX = centerX - scale * 15.0F;
            float centerY = getBounds().exactCenterY();
            float translateY = centerY - scale * 19.0F;
            canvas.translate(translateX, translateY);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
        } finally {
            canvas.restoreToCount(save);
        }
    }
}
