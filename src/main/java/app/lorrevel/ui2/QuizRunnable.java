package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

/**
 * Posted by QuizActivity: mode 0 reports that the phone's speech service is unavailable; any other
 * mode queues the current question's draft when no early day is set.
 */
public final class QuizRunnable implements Runnable {
    public final int mode;
    public final QuizActivity activity;

    public QuizRunnable(QuizActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                GateActivityBase base = this.activity;
                base.showMessage("手机语音服务不可用");
                return;
            }
            default: {
                QuizActivity activity = this.activity;
                // A draft is queued only when no early day is set and a question is shown.
                if (activity.getEarlyDay() == null) {
                    QuizQuestion question = activity.currentQuestion;
                    if (question != null) {
                        try {
                            // Errors from queueDraftUpdate are caught here, so they do not leave
                            // run.
                            activity.getQuizStore().queueDraftUpdate(question.id, activity.draft);
                        } catch (Throwable th) {
                            a.a_2.k(th);
                        }
                    }
                }
                return;
            }
        }
    }
}
