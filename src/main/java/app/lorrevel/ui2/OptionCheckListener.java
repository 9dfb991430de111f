/*
 * Radio-group listener that turns the checked button's tag into a string and hands it to a quiz
 * screen or to an overlay, chosen by kind.
 */
package app.lorrevel.ui2;

import android.os.Handler;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.velbetra.android.lorrevel.QuizActivity;

/**
 * For kind 0, target must be a QuizActivity; for any other kind it must be a LorreVelOverlay. A
 * mismatch fails the cast on the first check change.
 */
public final class OptionCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public OptionCheckListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        String result = "";
        switch (kind) {
            case 0 -> {
                QuizActivity quizActivity = (QuizActivity) target;
                QuizActivity instance = QuizActivity.instance;
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                // The value falls back to "" when no button has checkedId or when the button has
                // no tag; the overlay branch uses the same rule.
                String value = result;
                if (radioButton != null) {
                    Object tag = radioButton.getTag();
                    String text = tag != null ? tag.toString() : null;
                    if (text != null) {
                        value = text;
                    }
                }
                quizActivity.selectedTag = value;
                Handler handler = quizActivity.handler;
                // Removing before posting drops any pending run of quizActivity.runnable, so quick
                // successive taps lead to one run, 300 ms after the latest change.
                handler.removeCallbacks(quizActivity.runnable);
                handler.postDelayed(quizActivity.runnable, 300L);
                // The submit button is updated at once, without waiting for the delay.
                quizActivity.updateSubmitButton();
            }
            default -> {
                LorreVelOverlay lorreVelOverlay = (LorreVelOverlay) target;
                RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
                String value = result;
                if (radioButton != null) {
                    Object tag = radioButton.getTag();
                    String text = tag != null ? tag.toString() : null;
                    if (text != null) {
                        value = text;
                    }
                }
                lorreVelOverlay.lastInput = value;
                // The overlay saves a draft on every change, with no delay.
                lorreVelOverlay.saveDraft();
            }
        }
    }
}
