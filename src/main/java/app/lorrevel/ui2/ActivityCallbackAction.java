/*
 * Lets one class act as the no-argument callback for several activities. FunctionReferenceImpl
 * holds the receiver, and invoke casts it to the activity type that kind selects, then calls one
 * method on it. A kind paired with a receiver of the wrong type therefore fails with
 * ClassCastException only when invoked. Every branch returns Unit.INSTANCE, as Function0 requires
 * an Object result.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.PermissionSetupActivity;
import app.velbetra.android.lorrevel.ProtectedSettingsActivity;
import app.velbetra.android.lorrevel.QuizActivity;
import app.velbetra.android.lorrevel.QuizHomeActivity;
import app.velbetra.android.lorrevel.RuleBlockActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ActivityCallbackAction extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    /**
     * Picks the branch in invoke. It is fixed at construction and kept apart from the arity and
     * flags given to the superclass.
     */
    public final int kind;

    /**
     * The first six arguments go straight to FunctionReferenceImpl, which keeps obj as the
     * receiver that invoke casts. Only i4 is kept here, as kind.
     */
    public ActivityCallbackAction(int i, Object obj, Class cls, String str, String str2, int i2, int i3, int i4) {
        super(i, obj, cls, str, str2, i2);
        this.kind = i4;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((PermissionSetupActivity) this.receiver).onReady();
                return Unit.INSTANCE;
            case 1:
                ((PermissionSetupActivity) this.receiver).onReady();
                return Unit.INSTANCE;
            case 2:
                ((PermissionSetupActivity) this.receiver).onReady();
                return Unit.INSTANCE;
            case 3:
                ProtectedSettingsActivity protectedSettingsActivity = (ProtectedSettingsActivity) this.receiver;
                int i = ProtectedSettingsActivity.STABILITY;
                protectedSettingsActivity.leave();
                return Unit.INSTANCE;
            case 4:
                QuizActivity quizActivity = (QuizActivity) this.receiver;
                QuizActivity quizActivity2 = QuizActivity.instance;
                quizActivity.updateSubmitButton();
                return Unit.INSTANCE;
            case 5:
                QuizActivity quizActivity3 = (QuizActivity) this.receiver;
                QuizActivity quizActivity4 = QuizActivity.instance;
                quizActivity3.finishQuiz();
                return Unit.INSTANCE;
            case 6:
                ((VoiceInput) this.receiver).startListening();
                return Unit.INSTANCE;
            case 7:
                QuizHomeActivity quizHomeActivity = (QuizHomeActivity) this.receiver;
                int i2 = QuizHomeActivity.NONE;
                quizHomeActivity.getClass();
                // The parent gate is reset before the home screen is launched and this activity
                // finished. The launch passes null for both optional arguments and false for all
                // four flags.
                ParentAuthGate parentAuthGate = ParentAuthGate.instance;
                ParentAuthGate.reset();
                LorreVelHelper.Companion.launchHome(LorreVelHelper.defaultInstance, quizHomeActivity, null, null, false, false, false);
                quizHomeActivity.finish();
                return Unit.INSTANCE;
            case 8:
                RuleBlockActivity.leave((RuleBlockActivity) this.receiver);
                return Unit.INSTANCE;
            // Any kind above 7, not only 8, ends here and leaves RuleBlockActivity.
            default:
                RuleBlockActivity.leave((RuleBlockActivity) this.receiver);
                return Unit.INSTANCE;
        }
    }
}
