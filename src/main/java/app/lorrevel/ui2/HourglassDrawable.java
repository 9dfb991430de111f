/*
 * Paints a capped glass vessel in a fixed 80 by 160 design space, scaled to fit and centered in
 * the bounds. draw stacks the layers in order: shadow, cap and body, then, clipped to glassPath,
 * the interior, the liquid from drawSand and the shine strips, then the edge bands, the icon in
 * sandPath and the sparkles. fillLevel sets the liquid height, glow strengthens the waves, bubbles
 * and sparkles, and phase and wobble drive the motion. A change to any of these fields shows on
 * the next draw.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.List;

public final class HourglassDrawable extends ChartDrawable {
    public final Path sandPath;
    public final Path glassPath;
    public final Path wavePath;
    /**
     * At 0 the vessel is empty; at 1 the surface sits at y 32. Values above 0.15 also turn the
     * icon white.
     */
    public float fillLevel;
    public float glow;
    public float phase;
    /**
     * Time-like input: every 3 units completes one cycle of the surface sway and of the
     * empty-state icon pulse.
     */
    public float wobble;

    {
        Path path = new Path();
        // Interior clip in design units, inset 4 from the body that draw paints from x 8 to 72.
        path.addRoundRect(new RectF(12.0f, 24.0f, 68.0f, 141.0f), 13.0f, 13.0f, Path.Direction.CW);
        glassPath = path;
        Path bolt = GateHelpers.buildBoltPath();
        bolt.offset(25.0f, 62.0f);
        sandPath = bolt;
        // drawSand resets and reuses this path on every frame, so no path is allocated per draw.
        wavePath = new Path();
    }

    // 绘制带波动液面的液体，以及液面下方上浮的气泡
    public final void drawSand(Canvas canvas) {
        float low = 139.0f;
        // The surface moves linearly with fillLevel: 0 puts it at 139, the bottom, 1 at 32, and
        // 0.5 at 85.5.
        float surface = 139.0f - fillLevel * 107.0f;
        float dip = 4.0f + glow * 3.0f;
        // The wave offset is a sine over phase with amplitude 4 + 3 * glow, plus a sway of 1.8
        // with period 3 in wobble; at glow 1 the first term reaches ±7.
        float dipWave = (float) Math.sin(phase * 2.0f * 3.141592653589793D) * dip;
        dipWave += ((float) Math.sin(wobble / 3.0f * 2.0f * 3.141592653589793D)) * 1.8f;
        wavePath.reset();
        wavePath.moveTo(10.0f, surface);
        // The two control points move in opposite directions with dipWave, so the surface tilts
        // rather than lifts; the shape closes below the interior, and the glass clip trims it.
        wavePath.cubicTo(26.0f, surface - 10.0f + dipWave, 35.0f, 12.0f + surface, 49.0f, surface + 3.0f);
        wavePath.quadTo(62.0f, surface - 7.0f - dipWave, 71.0f, surface);
        wavePath.lineTo(71.0f, 148.0f);
        wavePath.lineTo(10.0f, 148.0f);
        wavePath.close();

        paint.setColor(-1);
        paint.setShader(new LinearGradient(0.0f, surface, 0.0f, 145.0f, new int[]{-1400321, -6539533, -3187466}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(wavePath, paint);
        // The shader is cleared so that later fills with the shared paint use plain colors.
        paint.setShader(null);

        float inner = surface + 6.0f;
        // Free height for bubbles. At 6 or less, that is with the surface at 129 or lower and
        // fillLevel about 0.093 or less, no bubbles are drawn.
        float air = 141.0f - inner;
        if (air > 6.0f) {
            // Each row holds x, the rise period in wobble units, a start offset and the radius.
            float[][] bubbles = {{25.0f, 3.0f, 0.0f, 2.1f}, {54.0f, 2.0f, 0.4f, 1.8f}, {40.0f, 3.0f, 0.55f, 1.3f}, {48.0f, 2.0f, 0.9f, 1.2f}};
            for (float[] bubble : (List<float[]>) d1.j_2.Z(bubbles)) {
                // Example: wobble 1.5 with the first row gives 1.5 / 3 + 0 = 0.5, so that bubble
                // is halfway up, at y 139 - 0.5 * air.
                float cycle = (wobble / bubble[1] + bubble[2]) % 1.0f;
                float y = low - cycle * air;
                float sine = (float) Math.sin(3.141592653589793D * cycle);
                // Opacity follows sin(pi * cycle): zero at the start and end of each rise, peaking
                // midway at 150, or at 230 while glowing.
                int alpha = (int) ((glow > 0.0f ? 230.0f : 150.0f) * sine);
                paint.setColor(Color.argb(i0.k_2.s(alpha, 0, 255), 255, 255, 255));
                // Each bubble also sways ±1.5 sideways, going back and forth twice per rise.
                canvas.drawCircle(bubble[0] + ((float) Math.sin((cycle * 2.0f + bubble[2]) * 2.0f * 3.141592653589793D)) * 1.5f, y, bubble[3], paint);
            }
        }
    }

    /**
     * The horizontal five-stop gradient spans this shape's own left to right, so each shape gets
     * the full shading wherever it sits; the shader is removed afterwards.
     */
    public final void drawGradientRoundRect(Canvas canvas, float left, float top, float right, float bottom, float radius) {
        LinearGradient gradient = new LinearGradient(left, 0.0f, right, 0.0f,
                new int[]{-5409041, -1, -7715364, -2114049, -9357629},
                new float[]{0.0f, 0.19f, 0.43f, 0.73f, 1.0f}, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        paint.setShader(null);
    }

    @Override
    public void draw(Canvas canvas) {
        // Uniform fit: bounds of 200 by 240 give min(2.5, 1.5) = 1.5, and the translate centers
        // the scaled 120 by 240 drawing.
        float scale = Math.min(getBounds().width() / 80.0f, getBounds().height() / 160.0f);
        // Empty bounds stop here, before the canvas state is touched.
        if (scale <= 0.0f) {
            return;
        }
        // The saved count is restored in finally, so transforms never leak to the caller's canvas,
        // even if drawing throws.
        int state = canvas.save();
        try {
            canvas.translate(getBounds().exactCenterX() - 40.0f * scale, getBounds().exactCenterY() - 80.0f * scale);
            canvas.scale(scale, scale);

            paint.setColor(648564713);
            canvas.drawOval(2.0f, 133.0f, 78.0f, 158.0f, paint);

            paint.setColor(-1);
            drawGradientRoundRect(canvas, 24.0f, 4.0f, 56.0f, 23.0f, 7.0f);
            // Cap first, then the body, which overlaps the cap's lower edge.
            drawGradientRoundRect(canvas, 8.0f, 17.0f, 72.0f, 148.0f, 13.0f);

            int innerState = canvas.save();
            try {
                // Everything drawn until restoreToCount stays inside glassPath.
                canvas.clipPath(glassPath);
                paint.setColor(-1122049);
                canvas.drawRect(12.0f, 24.0f, 68.0f, 141.0f, paint);
                // An empty vessel skips the liquid entirely.
                if (fillLevel > 0.0f) {
                    drawSand(canvas);
                }
                float[] shine = {14.0f, 32.0f, 17.0f, 129.0f, 1.5f};
                paint.setColor(-1711276033);
                canvas.drawRoundRect(shine[0], shine[1], shine[2], shine[3], shine[4], shine[4], paint);
                float[] glass = {62.0f, 34.0f, 65.0f, 127.0f, 1.5f};
                paint.setColor(1442840575);
                canvas.drawRoundRect(glass[0], glass[1], glass[2], glass[3], glass[4], glass[4], paint);
            } finally {
                canvas.restoreToCount(innerState);
            }

            paint.setColor(-1);
            // These bands are drawn after the clip is lifted and cover the top and bottom seams of
            // the interior.
            drawGradientRoundRect(canvas, 8.0f, 16.0f, 72.0f, 29.0f, 6.0f);
            drawGradientRoundRect(canvas, 8.0f, 137.0f, 72.0f, 148.0f, 5.0f);

            paint.setColor(fillLevel > 0.15f ? -1 : -6789176);
            // Empty state: the icon alpha pulses between 150 and 255 with period 3 in wobble. It
            // goes back to 255 afterwards because the paint is shared.
            if (fillLevel <= 0.0f) {
                float wave = (float) Math.sin(wobble / 3.0f * 2.0f * 3.141592653589793D);
                paint.setAlpha((int) ((0.5f + wave * 0.5f) * 105.0f + 150.0f));
            }
            canvas.drawPath(sandPath, paint);
            paint.setAlpha(255);

            if (glow > 0.0f) {
                // At glow 1 the sparkles reach alpha 210, and they slide along short paths as
                // phase goes from 0 to 1.
                paint.setColor(Color.argb((int) (glow * 210.0f), 255, 248, 193));
                float[][] sparkles = {{1.0f + 17.0f * phase, 64.0f - 24.0f * phase, 2.4f},
                        {77.0f - 10.0f * phase, 86.0f - 34.0f * phase, 2.7f},
                        {63.0f + 10.0f * phase, 113.0f - 22.0f * phase, 1.7f}};
                for (float[] spark : sparkles) {
                    canvas.drawCircle(spark[0], spark[1], spark[2], paint);
                }
            }
        } finally {
            canvas.restoreToCount(state);
        }
    }
}
