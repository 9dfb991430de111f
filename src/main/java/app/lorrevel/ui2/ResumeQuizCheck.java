/*
 * Function reference that tells whether a given QuizActivity and launch intent still describe the
 * live, resumed quiz. It returns true only when the static instance is that very activity, its
 * intent is the same object, the static resumed flag is set, and the activity is neither finishing
 * nor destroyed.
 */
package app.lorrevel.ui2;

import android.content.Intent;

import app.velbetra.android.lorrevel.QuizActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ResumeQuizCheck
extends FunctionReferenceImpl
implements Function0 {
    public final QuizActivity quizActivity;
    public final Intent launchIntent;

    public ResumeQuizCheck(QuizActivity quizActivity, Intent intent) {
        // The super call only records reflective metadata naming stillCurrent; invoke does not use
        // it.
        super(0, Intrinsics.Kotlin.class, "stillCurrent", "resumeQuizSource$stillCurrent(Lapp/velbetra/android/lorrevel/QuizActivity;Landroid/content/Intent;)Z", 0);
        this.quizActivity = quizActivity;
        this.launchIntent = intent;
    }

    @Override
    public final Object invoke() {
        QuizActivity quizActivity = this.quizActivity;
        Intent intent = this.launchIntent;
        QuizActivity quizActivity2 = QuizActivity.instance;
        // The intent is compared by identity, so a newer intent set on the activity makes this
        // false even if its contents are equal.
        boolean bl = quizActivity2 == quizActivity && quizActivity.getIntent() == intent && QuizActivity.resumed && !quizActivity.isFinishing() && !quizActivity.isDestroyed();
        return bl;
    }
}
