/*
 * FrameLayout that limits its inner container to at most maxWidth pixels.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class FixedWidthLayout extends FrameLayout {
    public final LinearLayout container;
    public final int maxWidth;

    public FixedWidthLayout(final int maxWidth, final Context context, final LinearLayout container) {
        super(context);
        this.container = container;
        this.maxWidth = maxWidth;
    }

    @Override
    public final void onMeasure(final int n, final int n2) {
        // The width is set before super.onMeasure so the limit applies in this same pass. Example:
        // maxWidth 600 with a 1080-wide spec gives 600, and a 480-wide spec gives 480.
        this.container.getLayoutParams().width = Math.min(this.maxWidth, View.MeasureSpec.getSize(n));
        super.onMeasure(n, n2);
    }
}
