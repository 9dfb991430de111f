/*
 * Watches the feedback text field. After each edit it clears the activity's requestId and has
 * FeedbackActivity refresh the submit button.
 */
package app.lorrevel.ui2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import app.velbetra.android.lorrevel.FeedbackActivity;

public final class FeedbackTextWatcher implements TextWatcher {
    public final FeedbackActivity activity;
    public final Button submitButton;

    public FeedbackTextWatcher(final Button submitButton, final FeedbackActivity activity) {
        this.activity = activity;
        this.submitButton = submitButton;
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        // requestId is cleared before refreshSubmitState runs, so that call already sees it as
        // null.
        this.activity.requestId = null;
        FeedbackActivity.refreshSubmitState(this.submitButton, this.activity);
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }
}
