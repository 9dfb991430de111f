/*
 * Turns a tap on a row of the app list into a selection toggle on the hosting
 * AppSelectionActivity, looking the row up in host.visibleItems by its position.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.velbetra.android.lorrevel.AppSelectionActivity;

import java.util.List;

public final class AppSelectionItemListener implements AdapterView.OnItemClickListener {
    public final AppSelectionActivity host;

    public AppSelectionItemListener(AppSelectionActivity appSelectionActivity) {
        this.host = appSelectionActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        AppSelectionActivity host = this.host;
        Object item = d1.k_2.l0((List) host.visibleItems, i);
        Candidate candidate;
        // Rows that are not a Candidate end as null and the tap is ignored.
        if (item instanceof Candidate) {
            candidate = (Candidate) item;
        } else {
            candidate = null;
        }
        // The toggle also requires canEditSelection, so taps while editing is not allowed change
        // nothing.
        if (candidate != null && host.canEditSelection()) {
            host.toggleApp(candidate.app.packageName, true);
        }
    }
}
