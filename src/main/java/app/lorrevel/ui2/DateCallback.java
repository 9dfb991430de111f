/*
 * Deferred callback that holds a calendar date, an int value and a LearningLevel. When invoked, it
 * passes the date, the value and the level's id to the QuizCalendarView's onPlay listener.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public final class DateCallback implements Function0 {
    public final QuizCalendarView owner;
    public final LocalDate date;
    public final int value;
    public final LearningLevel info;

    public DateCallback(QuizCalendarView quizCalendarView, LocalDate localDate, int n, LearningLevel learningLevel) {
        this.owner = quizCalendarView;
        this.date = localDate;
        this.value = n;
        this.info = learningLevel;
    }

    @Override
    public final Object invoke() {
        // The listener is read when the callback runs, not when it is built, so a replaced
        // listener is honoured. A null listener makes the call do nothing, and it still returns
        // Unit.
        Function3 onPlay = this.owner.onPlay;
        if (onPlay != null) {
            onPlay.invoke(this.date, this.value, this.info.id);
        }
        return Unit.INSTANCE;
    }
}
