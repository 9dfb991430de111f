/*
 * A Runnable that stops the current QuestionSpeaker, clears it and calls showRetracted on the
 * panel. It acts only when its target still holds the AnswerAttempt captured at construction and
 * the repository reports the snapshot as cached. The targets are compared by reference, so a task
 * created for an earlier attempt does nothing.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

/**
 * Stops speech and runs the done callback once a tutor snapshot is cached. Mode 0 targets a
 * QuizActivity and any other mode a LorreVelOverlay.
 */
public final class QuizUpdateTask implements Runnable {

    public final int mode;
    public final Object target;
    public final AnswerAttempt expectedHolder;
    public final TutorRepository gate;
    public final AiSnapshot argument;
    public final app.lorrevel.ui.AiCommentPanel onDone;

    public QuizUpdateTask(Object target, AnswerAttempt answerAttempt, TutorRepository tutorRepository, AiSnapshot aiSnapshot, app.lorrevel.ui.AiCommentPanel onDone, int mode) {
        this.mode = mode;
        this.target = target;
        this.expectedHolder = answerAttempt;
        this.gate = tutorRepository;
        this.argument = aiSnapshot;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        app.lorrevel.ui.AiCommentPanel done = this.onDone;
        TutorRepository tutorRepository = this.gate;
        AnswerAttempt answerAttempt = this.expectedHolder;
        Object targetObject = this.target;
        switch (currentMode) {
            case 0:
                QuizActivity quizActivity = (QuizActivity) targetObject;
                // Returns without touching speech or the panel when the activity is finishing or
                // destroyed, its quizObserver has been replaced, or the snapshot is not cached.
                if (quizActivity.isFinishing() || quizActivity.isDestroyed() || quizActivity.quizObserver != answerAttempt || !tutorRepository.isCached(this.argument)) {
                    return;
                }
                QuestionSpeaker speaker = quizActivity.timerSession;
                if (speaker != null) {
                    speaker.stop();
                }
                // timerSession is cleared even when it was already null, so later checks see no
                // speaker.
                quizActivity.timerSession = null;
                done.showRetracted();
                break;
            default:
                LorreVelOverlay lorreVelOverlay = (LorreVelOverlay) targetObject;
                // The overlay branch additionally requires isScreenUnlocked. Unlike the activity
                // branch, it has no finishing or destroyed check.
                if (lorreVelOverlay.keyListener == answerAttempt && lorreVelOverlay.isScreenUnlocked() && tutorRepository.isCached(this.argument)) {
                    QuestionSpeaker questionSpeaker = lorreVelOverlay.getSettingsListener();
                    if (questionSpeaker != null) {
                        questionSpeaker.stop();
                    }
                    // The speaker reference is cleared through setSettingsListener(null) after
                    // stopping, mirroring the activity branch.
                    lorreVelOverlay.setSettingsListener(null);
                    done.showRetracted();
                    break;
                }
                break;
        }
    }
}
