/*
 * On click, moves the owner's FeatureShowcaseView to a time set by this listener's progress step.
 */
package app.lorrevel.ui2;

import android.view.View;

public final class ProgressClickListener implements View.OnClickListener {
    public final ChildHomeSheet owner;
    public final int progress;

    public ProgressClickListener(final ChildHomeSheet owner, final int progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public final void onClick(final View view) {
        final FeatureShowcaseView sheet = this.owner.sheet;
        // Each step is 5200 time units; for example, progress 2 gives 10400. cycleTime is set to
        // 10399 and lastChapter to -1 before advance(10400) is called.
        final float n = this.progress * 5200.0f;
        sheet.cycleTime = n - 1.0f;
        sheet.lastChapter = -1;
        sheet.advance(n);
    }
}
