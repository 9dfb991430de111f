/*
 * Click listener that selects or clears every entry on an app selection screen, depending on mode.
 */
package app.lorrevel.ui2;

import android.view.View;

import app.velbetra.android.lorrevel.AppSelectionActivity;

public final class ToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final AppSelectionActivity activity;

    public ToggleClickListener(AppSelectionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AppSelectionActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.setAllSelected(true);
                break;
            // Any mode other than 0, not just 1, clears the whole selection.
            default:
                activity.setAllSelected(false);
                break;
        }
    }
}
