/*
 * Dialog click listener that posts a QuizHomeCallback to its QuizHomeActivity: code 4 when built
 * with which 0, and code 5 for any other value.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

import app.velbetra.android.lorrevel.QuizHomeActivity;

public final class QuizHomeDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final QuizHomeActivity activity;

    public QuizHomeDialogListener(QuizHomeActivity quizHomeActivity, int which) {
        this.which = which;
        this.activity = quizHomeActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Switches on the constructor value, not the button index passed to onClick, so the
        // pressed button does not change what is posted.
        switch (this.which) {
            case 0: {
                QuizHomeActivity activity = this.activity;
                int flags = QuizHomeActivity.NONE;
                activity.post(new QuizHomeCallback(activity, 4));
                return;
            }
            default: {
                QuizHomeActivity activity = this.activity;
                int flags = QuizHomeActivity.NONE;
                activity.post(new QuizHomeCallback(activity, 5));
                return;
            }
        }
    }
}
