/*
 * Bundles the quiz activity, keyguard, store, source package and child-mode controller, so the
 * resume decision can be passed around as a no-argument callback and evaluated later.
 */
package app.lorrevel.ui2;

import android.app.KeyguardManager;

import app.velbetra.android.lorrevel.QuizActivity;

import kotlin.jvm.functions.Function0;

/**
 * Boolean-valued Function0 that asks ChildModeController.canLaunchQuizActivity whether the quiz's source app may be
 * resumed.
 */
public final class QuizResumeCheck extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    /**
     * Goes first among the six values passed to canLaunchQuizActivity.
     */
    public final Function0 source;
    public final QuizActivity activity;
    public final KeyguardManager keyguard;
    public final LorreVel store;
    public final String sourceAppPackage;
    public final ChildModeController childMode;

    public QuizResumeCheck(Function0 action, QuizActivity quizActivity, KeyguardManager keyguardManager, LorreVel quizStore, String str, ChildModeController childMode) {
        // The superclass gets arity 0, the owner class, the name canResume and a signature string.
        // invoke does not use these; they describe the reference itself.
        super(0, kotlin.jvm.internal.Intrinsics.Kotlin.class, "canResume", "resumeQuizSourceApp$canResume(Lkotlin/jvm/functions/Function0;Lapp/velbetra/android/lorrevel/QuizActivity;Landroid/app/KeyguardManager;Lapp/velbetra/android/lorrevel/QuizStore;Ljava/lang/String;Lapp/velbetra/android/lorrevel/ChildMode;)Z", 0);
        this.source = action;
        this.activity = quizActivity;
        this.keyguard = keyguardManager;
        this.store = quizStore;
        this.sourceAppPackage = str;
        this.childMode = childMode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        String str = this.sourceAppPackage;
        ChildModeController childMode = this.childMode;
        // The decision is computed again on each invoke from the stored values and never cached
        // here.
        boolean canResume = ChildModeController.Companion.canLaunchQuizActivity(this.source, this.activity, this.keyguard, this.store, str, childMode);
        // Boxed as Boolean because Function0 returns Object.
        return Boolean.valueOf(canResume);
    }
}
