/*
 * Draws one of four short effects, chosen by the ordinal of state, in a View whose animation
 * position is the public progress field. onDraw fits a 340 by 360 design box, scaled by scale,
 * into the view and fades the effect by progress. It then moves the origin to the horizontal
 * center and dispatches to a helper that draws in design units around that origin. All helpers
 * share one Paint and one Path, so each draw step first calls setPaint to set color, alpha, stroke
 * and style.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class IconAnimationView extends View {

    public final CelebrationEffect state;
    /**
     * Divides the view's pixel size into design units for fitting, and multiplies the canvas scale
     * back up when drawing.
     */
    public final float scale;
    /**
     * When true, height does not limit the fit, and the effect is centered vertically rather than
     * placed at 21% of the height.
     */
    public final boolean compact;
    public final Paint paint;
    public final Path path;
    /**
     * onDraw draws nothing at progress 0 or below and at progress 1 or above, because the fade
     * factors clamp to 0 there.
     */
    public float progress;
    /**
     * Helpers index these four colors modulo the array length, so every index stays in range.
     */
    public final int[] palette;

    public IconAnimationView(Context context, CelebrationEffect state, float scale, boolean compact) {
        super(context);
        this.state = state;
        this.scale = scale;
        this.compact = compact;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.path = new Path();
        this.palette = new int[]{-14498466, -15293622, -7934036, -15681151};
    }

    /**
     * Thirteen pieces spread across x from -1 to 1 times a radius that grows from 52 to 131, and
     * fall by a quadratic term in y. Example: piece 0 has offsetY (0 - 30) × 0.7 = -21, so at
     * progress 1 it sits at x -131 and y 22 - 21 = 1. Pieces with index divisible by 3 are
     * circles; the rest are rounded rectangles.
     */
    public final void drawSparks(Canvas canvas, float alpha) {
        int i = 0;
        while (i < 13) {
            float p = this.progress;
            float offsetY = ((i * 29) % 53 - 30) * 0.7f;
            float y = p * p * ((i % 4) * 8 + 22) + offsetY;
            // Each piece is saved and restored on its own so that translate and rotate do not pile
            // up. The catch restores the canvas before rethrowing.
            int save = canvas.save();
            canvas.translate((79 * p + 52) * ((i - 6) / 6.0f), y);
            try {
                canvas.rotate((i % 2 == 0 ? 1 : -1) * 130.0f * this.progress + (float) ((i * 41) % 180));
                int[] iArr = this.palette;
                setPaint(alpha, 0.0f, iArr[i % iArr.length]);
                int i2 = i % 3;
                if (i2 == 0) {
                    canvas.drawCircle(0.0f, 0.0f, 2.8f, this.paint);
                } else {
                    canvas.drawRoundRect(-2.5f, -5.0f, 2.5f, 5.0f, 0.9f, 0.9f, this.paint);
                }
                canvas.restoreToCount(save);
                i++;
            } catch (Throwable th) {
                canvas.restoreToCount(save);
                throw th;
            }
        }
    }

    public final void drawRays(Canvas canvas, float alpha) {
        int i = 0;
        while (i < 12) {
            // Twelve rays spaced π/6 apart, offset by 0.2 rad. Example at progress 0: even rays
            // run from radius 10 to 15, odd rays from 7.5 to 12.5.
            double angle = i * Math.PI / 6 + 0.2;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            boolean even = i % 2 == 0;
            float start = (35 * this.progress + 10) * (even ? 1.0f : 0.75f);
            setPaint(alpha, 2.0f, even ? this.palette[2] : this.palette[3]);
            float end = start + 5;
            canvas.drawLine(start * cos, start * sin, end * cos, end * sin, this.paint);
            i++;
        }
        // Two stars drift outward and grow as progress rises, in the third and fourth palette
        // colors.
        drawStar(canvas, -5 - 10 * this.progress, -4 - 6 * this.progress, 6 * this.progress + 10, this.palette[2], alpha);
        drawStar(canvas, 12 * this.progress + 8, 10 * this.progress + 4, 3 * this.progress + 7, this.palette[3], alpha);
    }

    public final void drawStar(Canvas canvas, float x, float y, float size, int color, float alpha) {
        setPaint(alpha, 0.0f, color);
        this.path.reset();
        for (int i = 0; i < 10; i++) {
            // Starts at the top (-π/2) and steps π/5, so ten points close one star.
            double angle = i * Math.PI / 5 - 1.5707963267948966d;
            // alternate outer and inner points of a five-pointed star
            float pointRadius = i % 2 == 0 ? size : 0.48f * size;
            float px = (((float) Math.cos(angle)) * pointRadius) + x;
            float py = (((float) Math.sin(angle)) * pointRadius) + y;
            if (i == 0) {
                this.path.moveTo(px, py);
            } else {
                this.path.lineTo(px, py);
            }
        }
        this.path.close();
        canvas.drawPath(this.path, this.paint);
    }

    public final void drawArcs(Canvas canvas, float alpha) {
        Paint localPaint = this.paint;
        Path localPath = this.path;
        for (int i = 0; i < 2; i++) {
            // The second pass draws the same arc and dots mirrored across the vertical axis.
            float scaleX = i == 0 ? -1.0f : 1.0f;
            int save = canvas.save();
            canvas.scale(scaleX, 1.0f, 0.0f, 0.0f);
            try {
                float inverse = 1 - this.progress;
                // Ease-out: at progress 0.5, inverse is 0.5 and easeOut 0.75, so the sweep is 51 ×
                // 0.75 + 32 = 70.25.
                float easeOut = 1 - inverse * inverse;
                float sweep = easeOut * 51 + 32;
                // Moves the arc's ends by up to ±6 over one full sine cycle as progress goes from
                // 0 to 1.
                float wave = ((float) Math.sin(this.progress * Math.PI * 2)) * 6;
                localPath.reset();
                localPath.moveTo(146.0f, -14.0f + wave);
                float control = 146.0f - 0.4f * sweep;
                localPath.cubicTo(control, -34.0f, control, 34.0f, 146.0f - sweep, 15.0f - wave);
                int[] iArr = this.palette;
                // A 7-wide colored stroke is drawn first, then a thin 2-wide line over it at 85%
                // alpha, then three dots that drift inward as progress rises.
                setPaint(alpha, 7.0f, i == 0 ? iArr[0] : iArr[1]);
                canvas.drawPath(localPath, localPaint);
                setPaint(0.85f * alpha, 2.0f, -4458544);
                canvas.drawPath(localPath, localPaint);
                int j = 0;
                while (j < 3) {
                    setPaint(0.83f * alpha, 0.0f, iArr[(j + 2) % iArr.length]);
                    float p = this.progress;
                    canvas.drawCircle(146.0f - (1 + p) * (j * 11 + 16), 14 * p + (j * 20 + -24.0f), 2.0f, localPaint);
                    j++;
                }
                canvas.restoreToCount(save);
            } catch (Throwable th) {
                canvas.restoreToCount(save);
                throw th;
            }
        }
    }

    /**
     * A positive stroke width selects STROKE; 0 selects FILL. setColor comes first because it also
     * replaces the alpha channel.
     */
    public final void setPaint(float alpha, float strokeWidth, int color) {
        Paint paint = this.paint;
        paint.setColor(color);
        paint.setAlpha(i0.k_2.s((int) (alpha * 255), 0, 255));
        paint.setStyle(strokeWidth > 0.0f ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Paint paint = this.paint;
        // Example: a 680 by 720 view with scale 2 gives width factor 340 / 340 = 1 and height
        // factor 360 / 360 = 1. baseScale is never above 1, so the effect never draws larger than
        // its design size.
        float heightScale = ((float) getHeight()) / this.scale;
        float width = (((float) getWidth()) / this.scale) / 340.0f;
        float f = this.compact ? 1.0f : heightScale / 360.0f;
        float baseScale = Math.min(width, Math.min(f, 1.0f));
        // Views with zero width or height draw nothing.
        if (baseScale <= 0.0f) {
            return;
        }
        // fade in over the first 12% and out over the last 40%
        float opacity = Math.min(i0.k_2.r(this.progress / 0.12f, 0.0f, 1.0f), i0.k_2.r((1.0f - this.progress) / 0.4f, 0.0f, 1.0f));
        if (opacity <= 0.0f) {
            return;
        }
        // Turned back into pixels, because the translate happens before the design-unit scale.
        float cy = (this.compact ? heightScale * 0.5f : heightScale * 0.21f) * this.scale;
        float sc = this.scale * baseScale;
        int calibrationSave = canvas.save();
        canvas.translate(((float) getWidth()) * 0.5f, cy);
        try {
            int antenna = canvas.save();
            canvas.scale(sc, sc, 0.0f, 0.0f);
            try {
                // Ordinals 0 to 2 use the helpers, and 3 draws an inline cross; any other ordinal
                // throws.
                switch (this.state.ordinal()) {
                    case 0:
                        drawSparks(canvas, opacity);
                        break;
                    case 1:
                        drawArcs(canvas, opacity);
                        break;
                    case 2:
                        drawRays(canvas, opacity);
                        break;
                    case 3: {
                        // The cross grows over the first 28% of progress from half-size 9 to 14.
                        // Example at 0.14: grow 0.5, rest 0.5, size (1 - 0.25) × 5 + 9 = 12.75.
                        // Strokes of width 16, 12 and 8 at 12%, 18% and full alpha give the cross
                        // a soft edge.
                        float grow = Math.min(this.progress / 0.28f, 1.0f);
                        float rest = 1 - grow;
                        float size = (1 - rest * rest) * 5.0f + 9.0f;
                        int color = ColorPalette.rose600;
                        setPaint(0.12f * opacity, 16.0f, color);
                        canvas.drawLine(-size, -size, size, size, paint);
                        canvas.drawLine(-size, size, size, -size, paint);
                        setPaint(0.18f * opacity, 12.0f, color);
                        canvas.drawLine(-size, -size, size, size, paint);
                        canvas.drawLine(-size, size, size, -size, paint);
                        setPaint(opacity, 8.0f, color);
                        canvas.drawLine(-size, -size, size, size, paint);
                        canvas.drawLine(-size, size, size, -size, paint);
                        break;
                    }
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
            } finally {
                // The nested finally blocks restore both saves even if a helper throws.
                canvas.restoreToCount(antenna);
            }
        } finally {
            canvas.restoreToCount(calibrationSave);
        }
    }
}
