/*
 * Runnable whose mode picks the work to do on a QuizCalendarView: mode 1 fires the level-up
 * callback, and every other mode rebuilds the view.
 */
package app.lorrevel.ui2;

import kotlin.jvm.functions.Function0;

public final class DeferredInvoker implements Runnable {
    public final int mode;
    public final QuizCalendarView calendarView;

    public DeferredInvoker(QuizCalendarView quizCalendarView, int mode) {
        this.mode = mode;
        this.calendarView = quizCalendarView;
    }

    @Override
    public final void run() {
        int i = this.mode;
        QuizCalendarView quizCalendarView = this.calendarView;
        switch (i) {
            case 0:
                quizCalendarView.rebuild();
                break;
            case 1:
                // Read into a local and null-checked, so a view without a level-up listener simply
                // does nothing.
                Function0 onLevelUp = quizCalendarView.onLevelUp;
                if (onLevelUp != null) {
                    onLevelUp.invoke();
                }
                break;
            // Unknown modes fall back to the same rebuild as mode 0.
            default:
                quizCalendarView.rebuild();
                break;
        }
    }
}
