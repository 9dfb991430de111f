/*
 * Runnable that scrolls a ScrollView to the stored vertical offset, with x fixed at 0. Every mode
 * ends in the same scrollTo call; the non-zero branch also reads
 * PermissionSetupActivity.initialStep first.
 */
package app.lorrevel.ui2;

import android.widget.ScrollView;

import app.velbetra.android.lorrevel.PermissionSetupActivity;

public final class ScrollRunnable implements Runnable {
    public final int mode;

    public final ScrollView scrollView;

    public final int scrollY;

    public ScrollRunnable(ScrollView s, int i, int m) {
        this.mode = m;
        this.scrollView = s;
        this.scrollY = i;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                int initialStep = PermissionSetupActivity.initialStep;
                scrollView.scrollTo(0, scrollY);
                break;
            }
            case 0: {
                this.scrollView.scrollTo(0, this.scrollY);
                break;
            }
        }
    }
}
