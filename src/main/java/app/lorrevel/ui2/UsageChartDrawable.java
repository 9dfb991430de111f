/*
 * Draws a daily answer chart: per day a stacked bar of correct answers under wrong ones, scaled
 * against total, and an optional line with dots scaled against peak, over five grid lines. Bars
 * and line points share one column width, so the i-th point sits over the centre of the i-th bar.
 * One Paint and one Path are reused across draws, and style, width and color are set again before
 * each part.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class UsageChartDrawable extends Drawable {
    /**
     * One DailyAnswers per column; its size sets the column width, so an empty list makes that
     * width non-finite.
     */
    public final ArrayList bars;

    /**
     * Values for the line and dots; null skips that part entirely.
     */
    public final List line;

    /**
     * Count that maps to full chart height; a day whose correct plus wrong equals total reaches
     * the top grid line.
     */
    public final long total;

    /**
     * Value that maps to full chart height for the line, as total does for the bars.
     */
    public final long peak;

    /**
     * Drives the inset (twice this), grid thickness (half), line width (this) and dot radius (1.6
     * times).
     */
    public final float strokeWidth;

    public final Paint paint;

    public final Path path;

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float bottom = getBounds().bottom;
        float two = 2;
        float strokeWidth = this.strokeWidth;
        float inset = strokeWidth * two;
        // With strokeWidth 4, top 0 and bottom 200, the inset is 8, baseline 192 and chartHeight
        // 184.
        float baseline = bottom - inset;
        float chartHeight = baseline - (inset + getBounds().top);
        // Clamped so bounds shorter than both insets do not flip the chart upside down.
        if (chartHeight < 0.0f) chartHeight = 0.0f;
        float chartWidth = getBounds().width();
        float barWidth = chartWidth / bars.size();
        Paint paint = this.paint;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth / two);
        paint.setColor(ColorPalette.slate50);
        // Five evenly spaced grid lines from the baseline up.
        for (int i = 0; i < 5; i++) {
            // With chartHeight 184 the lines sit 0, 46, 92, 138 and 184 above the baseline.
            float y = baseline - i * chartHeight / 4;
            canvas.drawLine(getBounds().left, y, getBounds().right, y, paint);
        }
        int i2 = 0;
        for (Object item : bars) {
            int next = i2 + 1;
            if (i2 < 0) {
                a.a_2.U();
                throw null;
            }
            DailyAnswers day = (DailyAnswers) item;
            // A width of 700 with 7 bars gives barWidth 100, so column 2 is centred 250 from the
            // left edge.
            float centreX = (i2 + 0.5f) * barWidth + getBounds().left;
            int correct = day.correct;
            float totalScale = this.total;
            // Each bar reaches 0.24 of the column on either side of the centre, so a 100-wide
            // column gets a 48-wide bar.
            float barWidthWithGap = 0.24f * barWidth;
            // Widening to long before adding keeps correct plus wrong from overflowing int; with
            // correct 3, wrong 1, total 8 and chartHeight 184, stackTop is 92 above the baseline.
            float stackTop = baseline - ((long) correct + day.wrong) / totalScale * chartHeight;
            paint.setColor(ColorPalette.green600);
            float barLeft = centreX - barWidthWithGap;
            float correctTop = baseline - correct / totalScale * chartHeight;
            float barRight = centreX + barWidthWithGap;
            // Correct answers fill from the baseline up to correctTop (69 above it in that
            // example), and wrong answers are stacked from there to stackTop.
            canvas.drawRect(barLeft, correctTop, barRight, baseline, paint);
            paint.setColor(ColorPalette.amber600);
            canvas.drawRect(barLeft, stackTop, barRight, correctTop, paint);
            i2 = next;
        }
        List points = this.line;
        if (points != null) {
            Path path = this.path;
            // rewind drops the previous draw's points while keeping the path's storage for reuse.
            path.rewind();
            int index = 0;
            for (Object item : points) {
                int next = index + 1;
                if (index < 0) {
                    a.a_2.U();
                    throw null;
                }
                long value = ((Number) item).longValue();
                float x = (index + 0.5f) * barWidth + getBounds().left;
                float y = baseline - (float) value / this.peak * chartHeight;
                // The first point starts the path and each later one is joined to the previous
                // point.
                if (index == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
                index = next;
            }
            paint.setColor(DurationFormat.accentColor);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            // Switched back to fill so the dots at the same positions as the line are solid.
            paint.setStyle(Paint.Style.FILL);
            i2 = 0;
            for (Object item : points) {
                int next = i2 + 1;
                if (i2 < 0) {
                    a.a_2.U();
                    throw null;
                }
                long value = ((Number) item).longValue();
                canvas.drawCircle((i2 + 0.5f) * barWidth + getBounds().left, baseline - (float) value / this.peak * chartHeight, 1.6f * strokeWidth, paint);
                i2 = next;
            }
        }
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    public UsageChartDrawable(ArrayList bars, List line, long total, long peak, float strokeWidth) {
        this.bars = bars;
        this.line = line;
        this.total = total;
        this.peak = peak;
        this.strokeWidth = strokeWidth;
        // Flag 1 turns on anti-aliasing.
        this.paint = new Paint(1);
        this.path = new Path();
    }

    @Override
    public final void setAlpha(int alpha) {
        // Alpha is applied to the single Paint shared by every part of the chart.
        this.paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
