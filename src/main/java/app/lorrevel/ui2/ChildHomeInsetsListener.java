/*
 * Sends each window-insets pass for the child home screen to LorreVelHelper.applyHintMargins,
 * along with the activity, layout params and bottom bar captured at construction, and then returns
 * the insets unchanged.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ChildHomeInsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    public final ChildHomeActivity activity;
    public final FrameLayout.LayoutParams paddingParams;
    public final LinearLayout bottomBar;

    public ChildHomeInsetsListener(ChildHomeActivity activity, FrameLayout.LayoutParams paddingParams, LinearLayout bottomBar) {
        this.activity = activity;
        this.paddingParams = paddingParams;
        this.bottomBar = bottomBar;
    }

    @Override
    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        // The three fields never change after construction, so every insets pass adjusts the same
        // params and bar using the newest insets.
        LorreVelHelper.applyHintMargins(this.activity, this.paddingParams, this.bottomBar, insets);
        return insets;
    }
}
