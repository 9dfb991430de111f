/*
 * Draws one stroke segment onto a canvas for a ScratchView, from the view's last point to the
 * point captured when this object was made, using the view's stroke paint.
 */
package app.lorrevel.ui2;

import android.graphics.Canvas;
import kotlin.jvm.internal.Intrinsics;

public final class LineDrawer implements kotlin.jvm.functions.Function1 {
    public final float x;
    public final ScratchView scratchView;
    public final float z;

    public LineDrawer(float f, ScratchView scratchView, float f2) {
        this.x = f;
        this.scratchView = scratchView;
        this.z = f2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Canvas canvas = (Canvas) obj;
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float f = this.x;
        // lastX and lastY are read when invoke runs, not when this object is built. When they
        // equal the new point, a dot is drawn, so a touch that has not moved still leaves a mark.
        if (f == this.scratchView.lastX && this.z == this.scratchView.lastY) {
            canvas.drawPoint(f, this.z, this.scratchView.strokePaint);
        } else {
            canvas.drawLine(this.scratchView.lastX, this.scratchView.lastY, f, this.z, this.scratchView.strokePaint);
        }
        return kotlin.Unit.INSTANCE;
    }
}
