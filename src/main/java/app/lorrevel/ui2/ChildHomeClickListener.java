/*
 * One click listener serves several ChildHomeActivity controls, chosen by action: app selection, a
 * sign-in-gated action, scrolling, the AI tutor panel and the profile. Each branch reads or drives
 * state on the activity given at construction.
 */
package app.lorrevel.ui2;

import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;

import app.velbetra.android.lorrevel.AppSelectionActivity;
import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ChildHomeClickListener implements View.OnClickListener {

    public final int action;
    public final ChildHomeActivity activity;

    public ChildHomeClickListener(ChildHomeActivity childHomeActivity, int i) {
        this.action = i;
        this.activity = childHomeActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int i = ChildHomeActivity.CLASS_INIT;
                // App management opens only while the activity is not managing and no action is
                // running. Otherwise a message is shown instead.
                if (this.activity.isManaging() || this.activity.actionInProgress) {
                    this.activity.showMessage("请先关闭管控，再管理应用");
                    return;
                } else {
                    this.activity.startActivity(new Intent(this.activity, AppSelectionActivity.class));
                    return;
                }
            case 1:
                int i2 = ChildHomeActivity.CLASS_INIT;
                // The work is wrapped in ChildHomeAction with code 5 and handed to requireSignIn
                // rather than run here.
                this.activity.requireSignIn(new ChildHomeAction(this.activity, 5));
                return;
            case 2:
                ScrollView scrollView = this.activity.mapScroll;
                // mapScroll must be set before this control is clicked. Otherwise Kotlin's
                // uninitialized-property exception is thrown.
                if (scrollView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapScroll");
                    throw null;
                }
                ChildHomeActivity childHomeActivity = this.activity;
                // Scrolls only vertically, to the Y position the activity supplies.
                scrollView.smoothScrollTo(0, childHomeActivity.getScrollTargetY());
                return;
            case 3:
                int i3 = ChildHomeActivity.CLASS_INIT;
                // The panel gets ActionRunner with code 1 as its callback and 14 as its last
                // argument, and is shown with null.
                new AiTutorPanel(this.activity, null, new ActionRunner(1, this.activity), 14).showPanel(null);
                return;
            // Any action above 3 opens the profile.
            default:
                int i4 = ChildHomeActivity.CLASS_INIT;
                this.activity.onProfileClick();
                return;
        }
    }
}
