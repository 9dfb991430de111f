package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;

public final class ChildHomeInsetsListener implements d0.k_2 {
    public final ChildHomeActivity activity;
    public final FrameLayout.LayoutParams paddingParams;
    public final LinearLayout bottomBar;

    public ChildHomeInsetsListener(ChildHomeActivity activity, FrameLayout.LayoutParams paddingParams, LinearLayout bottomBar) {
        this.activity = activity;
        this.paddingParams = paddingParams;
        this.bottomBar = bottomBar;
    }

    @Override
    public final d0.z0_2 b(View view, d0.z0_2 insets) {
        q1.h.e(view, "<unused var>");
        // This runs on every insets callback. The insets object is returned exactly as received.
        LorreVelHelper.applyHintMargins(this.activity, this.paddingParams, this.bottomBar, insets);
        return insets;
    }
}
