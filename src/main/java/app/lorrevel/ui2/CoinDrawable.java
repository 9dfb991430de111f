package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A quiz-map coin: a rim of the shade colour [depth] px deep under an oval face, with a gloss
 * band on its upper half. Pressed, the face sinks onto the rim.
 */
public final class CoinDrawable extends ChartDrawable {
    public final int fill;
    public final int shade;
    public final int gloss;
    public final float depth;
    public final boolean pressed;

    public CoinDrawable(int fill, int shade, int gloss, float depth, boolean pressed) {
        this.fill = fill;
        this.shade = shade;
        this.gloss = gloss;
        this.depth = depth;
        this.pressed = pressed;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float sink = pressed ? depth * 0.7f : 0f;
        RectF rim = new RectF(bounds.left, bounds.top + depth, bounds.right, bounds.bottom);
        RectF face = new RectF(bounds.left, bounds.top + sink, bounds.right, bounds.bottom - depth + sink);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(shade);
        canvas.drawOval(rim, paint);
        paint.setColor(fill);
        canvas.drawOval(face, paint);
        // The gloss band covers the upper middle of the face.
        RectF band = new RectF(face.left + face.width() * 0.2f, face.top + face.height() * 0.08f,
                face.right - face.width() * 0.2f, face.top + face.height() * 0.42f);
        paint.setColor(gloss);
        canvas.drawOval(band, paint);
    }
}
