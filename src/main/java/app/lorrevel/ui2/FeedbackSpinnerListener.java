/*
 * Spinner listener that stores the selected position in a shared IntRef, clears the activity's
 * requestId when the choice actually changes, and refreshes the submit button after every
 * callback.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import app.velbetra.android.lorrevel.FeedbackActivity;

public final class FeedbackSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final FeedbackActivity activity;
    public final Button button;
    public final kotlin.jvm.internal.Ref.IntRef selection;

    public FeedbackSpinnerListener(kotlin.jvm.internal.Ref.IntRef selection, FeedbackActivity activity, Button button) {
        super();
        this.selection = selection;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Re-selecting the same position keeps requestId; only a different position clears it.
        if(position != this.selection.element) {
            this.activity.requestId = null;
        }

        this.selection.element = position;
        FeedbackActivity.refreshSubmitState(this.button, this.activity);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // No position is stored here, so selection keeps its last value.
        FeedbackActivity.refreshSubmitState(this.button, this.activity);
    }
}
