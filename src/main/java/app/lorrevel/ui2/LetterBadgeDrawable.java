/*
 * Drawable that paints a rounded square filled with one color, an optional outline, and a letter
 * centered inside. Sizes derive from the single size value, with text at 46% of it and corner
 * radius at 30%; size 100 gives 46px text and radius 30. The rectangle and paints are created once
 * and reused on each draw.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import kotlin.jvm.internal.Intrinsics;

public final class LetterBadgeDrawable extends Drawable {
    /**
     * Used for both the fill and the outline passes, so draw resets its style each time.
     */
    public final Paint fillPaint;
    public final int fillColor;
    public final String letter;
    public final RectF rect;
    public final int size;
    public final float strokeWidth;
    /**
     * Null means no outline is drawn.
     */
    public final Integer strokeColor;
    public final Paint textPaint;

    public LetterBadgeDrawable(String letter, int fillColor, Integer strokeColor, int textColor, int size, float strokeWidth, Typeface typeface) {
        this.letter = letter;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.size = size;
        this.strokeWidth = strokeWidth;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.fillPaint = new Paint(1);
        Paint paint = new Paint(1);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(((float) size) * 0.46f);
        paint.setColor(textColor);
        this.textPaint = paint;
        this.rect = new RectF();
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float halfStroke = this.strokeWidth / 2;
        // Insetting by half the stroke keeps the centered outline inside the bounds. Bounds 0..100
        // with stroke 4 give a rect of 2..98.
        float left = ((float) getBounds().left) + halfStroke;
        float top = ((float) getBounds().top) + halfStroke;
        float right = ((float) getBounds().right) - halfStroke;
        float bottom = ((float) getBounds().bottom) - halfStroke;
        this.rect.set(left, top, right, bottom);
        float radius = ((float) this.size) * 0.3f;
        Paint paint = this.fillPaint;
        // Reset to FILL because the previous outline pass left the paint in STROKE style.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.fillColor);
        canvas.drawRoundRect(this.rect, radius, radius, paint);
        Integer num = this.strokeColor;
        if (num != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(this.strokeWidth);
            paint.setColor(num.intValue());
            canvas.drawRoundRect(this.rect, radius, radius, paint);
        }
        float centerX = this.rect.centerX();
        float centerY = this.rect.centerY();
        float descent = this.textPaint.descent();
        float ascent = this.textPaint.ascent();
        Paint textPaint = this.textPaint;
        // Ascent is negative, so subtracting half of descent plus ascent centers the glyph box.
        // Ascent -40 and descent 10 put the baseline 15 below the center.
        canvas.drawText(this.letter, centerX, centerY - ((descent + ascent) / 2.0f), textPaint);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicHeight() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getIntrinsicWidth() {
        return this.size;
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the corners and antialiased edges leave partly
        // transparent pixels.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        // The outline is drawn with fillPaint, so it fades along with the fill and the letter.
        this.fillPaint.setAlpha(alpha);
        this.textPaint.setAlpha(alpha);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        // Only fillPaint gets the filter, so it affects the fill and the outline but not the
        // letter.
        this.fillPaint.setColorFilter(colorFilter);
    }
}
