/*
 * Touch drawing surface for a scratchpad: pen and eraser strokes are painted straight into a
 * bitmap held in the shared ScratchpadHost's state, while the line tool shows a preview during the
 * gesture and commits it on release. Because the bitmap lives in the host and not in the view,
 * views created while ScratchpadHost.instance is set share one picture. Touch events feed
 * updateTouch, which draws through drawPoint and drawOnBitmap, and onDraw stretches the bitmap
 * over the view and overlays the line preview. When a gesture ends, clear sends a copy of the
 * bitmap into the host's channel if anything was drawn.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;
import cn.zilvbaoapp.android.R;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ScratchView extends View {
    /**
     * Shared host; its state field holds the drawing bitmap and its client field holds the channel
     * that receives snapshots.
     */
    public final ScratchpadHost store;
    public final PorterDuffXfermode eraserMode;
    public final RectF segment;
    /**
     * The bitmap that bitmapCanvas currently wraps, kept to detect when the host's bitmap has been
     * replaced.
     */
    public Bitmap scratchBitmap;
    public Canvas bitmapCanvas;
    public final Paint bitmapPaint;
    public final Paint strokePaint;
    public final DashPathEffect dashEffect;
    public final RectF bounds = new RectF();
    public ScratchTool tool = ScratchTool.PEN;
    public ScratchColor color = ScratchColor.BLACK;
    public ScratchStyle style = ScratchStyle.SEGMENT;
    /**
     * Id of the tracked pointer, or -1 when no gesture is running; onDraw uses it to decide
     * whether to show the line preview.
     */
    public int pointerId = -1;
    /**
     * True once something has been drawn into the bitmap since the last snapshot that clear sent.
     */
    public boolean dirty = false;
    public float lastX = 0.0f;
    public float lastY = 0.0f;
    /**
     * Gesture start point, used as one end of the line-tool segment; lastX and lastY hold the
     * latest clamped touch point.
     */
    public float startX = 0.0f;
    public float startY = 0.0f;

    public ScratchView(Context context) {
        super(context);
        // Reuses the process-wide host if one exists; otherwise creates one from the application
        // context and publishes it for later views.
        ScratchpadHost repository = ScratchpadHost.instance;
        if (repository == null) {
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            repository = new ScratchpadHost(applicationContext, 4);
            ScratchpadHost.instance = repository;
        }
        this.store = repository;
        // Flag 2 filters the bitmap when it is scaled onto the view, and the stroke paint uses
        // anti-aliasing (flag 1).
        this.bitmapPaint = new Paint(2);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint = paint;
        // Dash pattern for the DASHED style: 9 dp drawn, then a 7 dp gap.
        float[] intervals = {Dialogs.dpToPx(context, 9), Dialogs.dpToPx(context, 7)};
        this.dashEffect = new DashPathEffect(intervals, 0.0f);
        // The CLEAR mode turns eraser strokes into transparent pixels.
        this.eraserMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.segment = new RectF();
        setBackground(Dialogs.roundedBackground(context, -1, 16, ColorPalette.outline));
        setClipToOutline(true);
        setContentDescription(context.getString(R.string.lorrevel_scratch_canvas));
    }

    /**
     * Ends the gesture by resetting pointerId. If the bitmap changed, it pushes an immutable
     * ARGB_8888 copy to the host's channel, so later strokes cannot alter the sent snapshot;
     * trySendBlocking may block until the channel accepts, and null is sent when the host has no
     * bitmap.
     */
    public final void clear() {
        this.pointerId = -1;
        if (this.dirty) {
            ScratchpadHost tutorRepository = this.store;
            SendChannel client = (Channel) tutorRepository.client;
            Bitmap bitmap = (Bitmap) tutorRepository.state;
            kotlinx.coroutines.channels.ChannelsKt.trySendBlocking(client, bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : null);
            this.dirty = false;
        }
        invalidate();
    }

    public final void drawOnBitmap(Function1 drawer) {
        // Nothing can be drawn before layout, and this also keeps the scale division below from
        // using a zero size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        ScratchpadHost tutorRepository = this.store;
        Bitmap bitmap = (Bitmap) tutorRepository.state;
        // The bitmap is made lazily at the view's size, capped at 2048 on each axis; for example,
        // a 3000x1200 view gets a 2048x1200 bitmap.
        if (bitmap == null) {
            if (width > 2048) {
                width = 2048;
            }
            if (height > 2048) {
                height = 2048;
            }
            Bitmap bitmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            tutorRepository.state = bitmap2;
            bitmap = bitmap2;
        }
        // A new canvas is built only when the host's bitmap differs from the one already wrapped.
        if (this.scratchBitmap != bitmap) {
            this.bitmapCanvas = new Canvas(bitmap);
            this.scratchBitmap = bitmap;
        }
        Canvas canvas = this.bitmapCanvas;
        if (canvas != null) {
            // Drawers work in view coordinates, so the canvas is scaled by bitmap size over view
            // size; in the example above, x is scaled by about 0.68. The finally block undoes the
            // scale even if the drawer throws.
            float width2 = (float) bitmap.getWidth() / getWidth();
            float height2 = (float) bitmap.getHeight() / getHeight();
            int saveCount = canvas.save();
            canvas.scale(width2, height2, 0.0f, 0.0f);
            try {
                drawer.invoke(canvas);
            } finally {
                canvas.restoreToCount(saveCount);
            }
        }
        // Marks the bitmap as changed so the next clear sends a snapshot.
        this.dirty = true;
    }

    public final void drawPoint(float f, float f2) {
        // The eraser does nothing until a bitmap exists, while the pen's first point creates the
        // bitmap through drawOnBitmap.
        boolean z = this.tool == ScratchTool.ERASER;
        if (z && ((Bitmap) this.store.state) == null) {
            return;
        }
        this.strokePaint.setColor(this.color.argb);
        Paint paint = this.strokePaint;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // The eraser is 22 dp wide and the pen 3 dp.
        paint.setStrokeWidth(Dialogs.dpToPx(context, z ? 22 : 3));
        this.strokePaint.setPathEffect(null);
        this.strokePaint.setXfermode(z ? this.eraserMode : null);
        // The paint must be fully set up above before LineDrawer runs on the scaled bitmap canvas.
        drawOnBitmap(new LineDrawer(f, this, f2));
    }

    /**
     * Draws the line-tool segment from the start point to the last point onto the given canvas; z
     * picks the slate400 colour instead of the chosen colour, and onDraw passes true for the live
     * preview.
     */
    public final void drawSegment(Canvas canvas, boolean z) {
        float f = this.lastX - this.startX;
        float f2 = this.lastY - this.startY;
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        // Segments shorter than 2 dp, measured as |dx|+|dy|, are skipped, so a tap draws no line;
        // a move of 1 dp right and 0.5 dp down is dropped.
        if (Math.abs(f) + Math.abs(f2) < Dialogs.dpToPx(context, 2)) {
            return;
        }
        this.segment.set(this.startX, this.startY, this.lastX, this.lastY);
        // STRAIGHT stretches the segment through both ends to the view edges. Each distanceToEdge
        // call counts how many deltas fit before an edge, and taking the smaller of the x and y
        // counts stops the line at the first edge it hits.
        if (this.style == ScratchStyle.STRAIGHT) {
            float distanceToEdge = distanceToEdge(this.startX, f, getWidth());
            float distanceToEdge2 = distanceToEdge(this.startY, f2, getHeight());
            float min = Math.min(distanceToEdge, distanceToEdge2);
            float distanceToEdge3 = distanceToEdge(this.startX, -f, getWidth());
            float distanceToEdge4 = distanceToEdge(this.startY, -f2, getHeight());
            float min2 = Math.min(distanceToEdge3, distanceToEdge4);
            // For example, with width 400, start (100,100) and delta (50,0), forward gives
            // (400-100)/50 = 6 for x and infinity for y, so the line ends at x 400. Backward gives
            // 100/50 = 2, so it starts at x 0, a full-width line.
            this.segment.set(this.startX - (f * min2), this.startY - (f2 * min2), this.startX + (f * min), this.startY + (f2 * min));
        }
        this.strokePaint.setColor(z ? ColorPalette.slate400 : this.color.argb);
        Paint paint = this.strokePaint;
        Context context1 = getContext();
        Intrinsics.checkNotNullExpressionValue(context1, "getContext(...)");
        paint.setStrokeWidth(Dialogs.dpToPx(context1, 3));
        // Only DASHED uses the dash pattern, and the xfermode is cleared so an earlier eraser
        // setting does not turn the line into an erase.
        this.strokePaint.setPathEffect(this.style == ScratchStyle.DASHED ? this.dashEffect : null);
        this.strokePaint.setXfermode(null);
        RectF rectF = this.segment;
        canvas.drawLine(rectF.left, rectF.top, rectF.right, rectF.bottom, this.strokePaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Bitmap bitmap = (Bitmap) this.store.state;
        if (bitmap != null) {
            // A null source rect stretches the whole bitmap over bounds, which reverses the scale
            // applied in drawOnBitmap.
            canvas.drawBitmap(bitmap, (Rect) null, this.bounds, this.bitmapPaint);
        }
        // The line preview shows only while a line-tool gesture is tracked, and it is drawn on the
        // screen canvas, not into the bitmap.
        if (this.pointerId != -1 && this.tool == ScratchTool.LINE) {
            drawSegment(canvas, true);
        }
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // bounds follows the view size so the bitmap fills it; a size change also ends any gesture
        // through clear, sending a snapshot if something was drawn.
        this.bounds.set(0.0f, 0.0f, i, i2);
        clear();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        int actionMasked = event.getActionMasked();
        // 0 = down, 1 = up, 2 = move, 3 = cancel, 6 = pointer up
        if (actionMasked != 0) {
            if (actionMasked != 1) {
                if (actionMasked == 2) {
                    // Only the tracked pointer is looked up, so moves of other fingers are
                    // ignored; with -1 or a lifted pointer the index is negative and nothing is
                    // drawn.
                    int findPointerIndex = event.findPointerIndex(this.pointerId);
                    if (findPointerIndex >= 0) {
                        // Pen and eraser replay the batched historical samples so every recorded
                        // point is drawn; the line tool needs only the latest one.
                        if (this.tool != ScratchTool.LINE) {
                            int historySize = event.getHistorySize();
                            for (int i = 0; i < historySize; i++) {
                                updateTouch(event.getHistoricalX(findPointerIndex, i), event.getHistoricalY(findPointerIndex, i));
                            }
                        }
                        updateTouch(event.getX(findPointerIndex), event.getY(findPointerIndex));
                    }
                    invalidate();
                    return true;
                }
                // Cancel ends the gesture without committing a line.
                if (actionMasked == 3) {
                    clear();
                    invalidate();
                    return true;
                }
                // Any other action except pointer up is only consumed; up and pointer up fall
                // through to the release code below.
                if (actionMasked != 6) {
                    invalidate();
                    return true;
                }
            }
            int actionIndex = event.getActionIndex();
            // Release is handled only for the tracked pointer, so lifting another finger keeps the
            // gesture running. For the line tool, the final segment is committed to the bitmap
            // before clear sends the snapshot.
            if (event.getPointerId(actionIndex) == this.pointerId) {
                updateTouch(event.getX(actionIndex), event.getY(actionIndex));
                if (this.tool == ScratchTool.LINE) {
                    drawOnBitmap(new d1.a_2(15, this));
                }
                clear();
                // Each completed gesture is also reported as a click.
                super.performClick();
            }
        } else {
            // Down: stops ancestors from taking the gesture, then tracks the first pointer and
            // clamps its start into the view.
            getParent().requestDisallowInterceptTouchEvent(true);
            this.pointerId = event.getPointerId(0);
            float coerceInFloat = RangesKt.coerceIn(event.getX(), 0.0f, getWidth());
            this.startX = coerceInFloat;
            this.lastX = coerceInFloat;
            float coerceInFloat2 = RangesKt.coerceIn(event.getY(), 0.0f, getHeight());
            this.startY = coerceInFloat2;
            this.lastY = coerceInFloat2;
            // Pen and eraser mark the start point at once; the line tool draws nothing until
            // release.
            if (this.tool != ScratchTool.LINE) {
                drawPoint(this.lastX, coerceInFloat2);
            }
        }
        invalidate();
        return true;
    }

    /**
     * Clamps the point into the view, draws at it for pen and eraser, and stores it as the last
     * point, which the line tool uses as the segment end.
     */
    public final void updateTouch(float f, float f2) {
        float coerceInFloat = RangesKt.coerceIn(f, 0.0f, getWidth());
        float coerceInFloat2 = RangesKt.coerceIn(f2, 0.0f, getHeight());
        if (this.tool != ScratchTool.LINE) {
            drawPoint(coerceInFloat, coerceInFloat2);
        }
        this.lastX = coerceInFloat;
        this.lastY = coerceInFloat2;
    }

    /**
     * Counts how many steps of f2 lead from position f to the far edge i (positive step) or to 0
     * (negative step); a zero step never reaches an edge and gives infinity. For example, f 100,
     * f2 25 and i 400 give 12.
     */
    public static float distanceToEdge(float f, float f2, int i) {
        if (f2 > 0.0f) {
            return (i - f) / f2;
        }
        if (f2 < 0.0f) {
            return (-f) / f2;
        }
        return Float.POSITIVE_INFINITY;
    }
}
