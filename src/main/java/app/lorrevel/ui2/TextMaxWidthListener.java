/*
 * Keeps a TextView's maximum width equal to the observed view's width minus the padding on both
 * sides.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.TextView;

import app.velbetra.android.lorrevel.ChildHomeActivity;

public final class TextMaxWidthListener implements View.OnLayoutChangeListener {
    public final int horizontalPadding;
    public final TextView textView;

    public TextMaxWidthListener(int horizontalPadding, TextView textView) {
        this.horizontalPadding = horizontalPadding;
        this.textView = textView;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int i = ChildHomeActivity.STATIC_MARKER;
        // The value is clamped to at least 1. Width 300 with padding 24 gives 252, while width 40
        // gives -8 and so becomes 1.
        int maxWidth = ((right - left) - (this.horizontalPadding * 2)) < 1 ? 1 : ((right - left) - (this.horizontalPadding * 2));
        // Skips setMaxWidth when the value is unchanged, since setting it asks for another layout
        // from inside this layout callback.
        if (this.textView.getMaxWidth() != maxWidth) {
            this.textView.setMaxWidth(maxWidth);
        }
    }
}
