/*
 * Deferred action that sets the captured view's horizontal translation to the stored value when
 * invoked, returning Unit so it can be passed wherever a Function0 is expected.
 */
package app.lorrevel.ui2;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TranslationAction implements Function0 {
    public final View $view;
    public final float $translationX;

    public TranslationAction(View view, float f) {
        this.$view = view;
        this.$translationX = f;
    }

    @Override
    public final Object invoke() {
        this.$view.setTranslationX(this.$translationX);
        return Unit.INSTANCE;
    }
}
