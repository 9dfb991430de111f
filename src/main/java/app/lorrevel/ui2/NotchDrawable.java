/*
 * Fills one path made of a rounded rectangle and a triangular pointer, and rebuilds it whenever
 * the bounds change. updatePath keeps a strip of notchHalfWidth free on the pointer side, rounds
 * the rest of the box, places the pointer from notchX and merges both with a union. getOutline
 * reuses that path from API 30 on. notchX is a plain field: after it changes, updatePath has to
 * run again, or the old shape stays.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;

// 带指示尖角的圆角背景：尖角朝上或朝下，水平位置由 notchX 决定
public final class NotchDrawable extends Drawable {
    public final TooltipHost resources;
    public final boolean atBottom;
    public final Paint paint;
    public final Path fillPath;
    public final Path notchPath;
    public final RectF rect;
    /**
     * 8dp: half of the pointer's base width, and also the pointer's height, which is the size of
     * the kept strip.
     */
    public final float notchHalfWidth;
    public final float cornerRadius;
    public float notchX;

    public NotchDrawable(TooltipHost governor, boolean atBottom) {
        // Flag 1 is ANTI_ALIAS_FLAG; color -1 is opaque white.
        Paint p = new Paint(1);
        p.setColor(-1);
        this.paint = p;
        this.fillPath = new Path();
        this.notchPath = new Path();
        this.rect = new RectF();
        GateActivityBase host = governor.context;
        this.notchHalfWidth = host.dpFloat(8.0f);
        this.cornerRadius = host.dpFloat(16.0f);
        this.resources = governor;
        this.atBottom = atBottom;
    }

    /**
     * Alpha and color filters are ignored, so the fill stays opaque white.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, because the pointer and the rounded corners leave
        // transparent pixels.
        return -3;
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath();
    }

    public final void updatePath() {
        float right;
        float bottom;
        GateActivityBase host = resources.context;
        // Rewound first, so empty bounds leave an empty path that draws nothing.
        fillPath.rewind();
        if (getBounds().isEmpty()) {
            return;
        }
        float left = (float) getBounds().left;
        // With the pointer on top, the box starts notchHalfWidth below the top; with the pointer
        // at the bottom, it ends that far above the bottom.
        float top = (float) getBounds().top + (atBottom ? 0.0f : notchHalfWidth);
        float right2 = (float) getBounds().right;
        if (atBottom) {
            right = notchHalfWidth;
            bottom = (float) getBounds().bottom - right;
        } else {
            bottom = (float) getBounds().bottom;
        }
        rect.set(left, top, right2, bottom);
        if (rect.isEmpty()) {
            return;
        }
        fillPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        // margin is cornerRadius + notchHalfWidth, 24dp, unless the box is narrower than twice
        // that; margin and notchX go to i0.k_2.r to give the pointer's x.
        float margin = Math.min(cornerRadius + notchHalfWidth, rect.width() / 2);
        float x = i0.k_2.r(notchX, rect.left + margin, rect.right - margin);
        float y;
        if (atBottom) {
            // The triangle's base sits 2dp inside the box edge, so the union overlaps and leaves
            // no seam; the tip reaches the edge of the bounds.
            y = rect.bottom - host.dpFloat(2.0f);
        } else {
            y = rect.top + host.dpFloat(2.0f);
        }
        notchPath.rewind();
        notchPath.moveTo(x - notchHalfWidth, y);
        Path path = notchPath;
        if (atBottom) {
            path.lineTo(x, (float) getBounds().bottom);
        } else {
            path.lineTo(x, (float) getBounds().top);
        }
        notchPath.lineTo(x + notchHalfWidth, y);
        notchPath.close();
        // The union merges the triangle into the rounded box, so draw and getOutline share one
        // path.
        fillPath.op(notchPath, Path.Op.UNION);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawPath(fillPath, paint);
    }

    @Override
    public final void getOutline(Outline outline) {
        // Outline.setPath exists from API 30 on. Older versions get only the body's rounded
        // rectangle, without the pointer, with the offset truncated to int.
        if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(fillPath);
            return;
        }
        int left = getBounds().left;
        int top = getBounds().top;
        float notchHalf = notchHalfWidth;
        boolean bottom = atBottom;
        outline.setRoundRect(left, top + (bottom ? 0 : (int) notchHalf),
                getBounds().right, getBounds().bottom - (bottom ? (int) notchHalf : 0), cornerRadius);
    }
}
