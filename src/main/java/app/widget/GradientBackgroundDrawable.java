package app.widget;

import android.graphics.drawable.GradientDrawable;

import app.lorrevel.ui2.ColorPalette;

/**
 * The backdrop of wide layouts: a soft top-to-bottom wash from indigo50 to slate100.
 */
public final class GradientBackgroundDrawable extends GradientDrawable {
    public GradientBackgroundDrawable() {
        super(Orientation.TOP_BOTTOM, new int[]{ColorPalette.indigo50, ColorPalette.slate100});
    }
}
