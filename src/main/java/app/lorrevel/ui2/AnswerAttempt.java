package app.lorrevel.ui2;

import java.time.LocalDate;

/**
 * One answer handed to AI or manual grading: the question and day, and the revisions, mode,
 * settings and review policy in force when it was submitted. LorreVel.isAttemptCurrent compares
 * them again before the grade is committed, so a grade for a changed quiz is refused. Identity
 * matters: the store keeps the one pending attempt and the screens compare by reference.
 */
public final class AnswerAttempt {
    public final QuizQuestion question;
    public final LocalDate day;
    public final boolean fromHistory;
    public final long bankRevision;
    public final long roundRevision;
    public final String mode;
    public final GateSettings settings;
    public final boolean autoReview;
    public final int reanswerLimit;

    public AnswerAttempt(QuizQuestion question, LocalDate day, boolean fromHistory, long bankRevision, long roundRevision,
            String mode, GateSettings settings, boolean autoReview, int reanswerLimit) {
        this.question = question;
        this.day = day;
        this.fromHistory = fromHistory;
        this.bankRevision = bankRevision;
        this.roundRevision = roundRevision;
        this.mode = mode;
        this.settings = settings;
        this.autoReview = autoReview;
        this.reanswerLimit = reanswerLimit;
    }
}
