/*
 * A function-reference object that, when invoked with a JSONObject, calls
 * LorreVel.recordPrivateBankBaseline with the date, store and RevisionedQuestions captured at
 * construction. Both kind branches make the same call, so kind does not change the behaviour.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class PrivateBankRecorder extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    public final int kind;
    public final RevisionedQuestions day;
    public final LocalDate date;
    public final LorreVel store;

    public PrivateBankRecorder(LocalDate localDate, LorreVel quizStore, RevisionedQuestions privateBankDay, int i) {
        // The superclass gets arity 1 and the name and signature strings that describe this
        // reference for Kotlin's reflection and equality support; invoke does not read them.
        super(1, kotlin.jvm.internal.Intrinsics.Kotlin.class, "record", "applyPrivateBank$record(Ljava/time/LocalDate;Lapp/velbetra/android/lorrevel/QuizStore;Lapp/velbetra/android/lorrevel/PrivateBankDay;Lorg/json/JSONObject;)V", 0);
        this.kind = i;
        this.date = localDate;
        this.store = quizStore;
        this.day = privateBankDay;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // The argument is cast to JSONObject, so any other type fails with
                // ClassCastException.
                LorreVel.recordPrivateBankBaseline(this.date, this.store, this.day, (JSONObject) obj);
                return Unit.INSTANCE;
            default:
                LorreVel.recordPrivateBankBaseline(this.date, this.store, this.day, (JSONObject) obj);
                return Unit.INSTANCE;
        }
    }
}
