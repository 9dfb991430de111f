/*
 * Click handler for a settings form in QuizHomeActivity. Each optional input either supplies a
 * value or falls back to the current settings. The values are copied into the draft from
 * draftSource, passed through the optional transform and then GateHelpers.applyModeDefaults for
 * the profile. The submit button is disabled and a SaveSettingsJob is launched with both the old
 * and the new settings. Any exception while building, such as a bad number or a missing extra
 * input, is caught and its message shown in errorView.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.velbetra.android.lorrevel.QuizHomeActivity;
import c1.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Builds the settings from the form, then saves them in the activity's lifecycle scope; any error
 * is shown in the error view.
 */
public final class SubmitClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Button submitButton;
    public final Function0 draftSource;
    public final QuizHomeActivity activity;
    public final EditText extraInput;
    public final List choices;
    public final String tag;
    public final Spinner spinner;
    public final EditText countInput;
    public final EditText penaltyInput;
    public final TextView errorView;
    public final String profileId;
    public final EditText timeInput;
    public final androidx.appcompat.widget.SwitchCompat checkbox;
    public final GateSettings settings;
    public final Function1 transform;

    public SubmitClickListener(TextView errorView, QuizHomeActivity activity, Function0 draftSource, Spinner spinner, GateSettings settings, EditText countInput, EditText timeInput, EditText penaltyInput, androidx.appcompat.widget.SwitchCompat checkbox, EditText extraInput, QuizLambda transform, String profileId, Button submitButton, List choices, AlertDialog dialog, String tag) {
        this.errorView = errorView;
        this.activity = activity;
        this.draftSource = draftSource;
        this.spinner = spinner;
        this.settings = settings;
        this.countInput = countInput;
        this.timeInput = timeInput;
        this.penaltyInput = penaltyInput;
        this.checkbox = checkbox;
        this.extraInput = extraInput;
        this.transform = transform;
        this.profileId = profileId;
        this.submitButton = submitButton;
        this.choices = choices;
        this.dialog = dialog;
        this.tag = tag;
    }

    @Override
    public final void onClick(View view) {
        TextView errorView = this.errorView;
        // 8 is View.GONE, which hides an error from an earlier click before the new attempt.
        errorView.setVisibility(8);
        Object result;
        try {
            GateSettings draft = (GateSettings) this.draftSource.invoke();
            AdapterView spinner = this.spinner;
            GateSettings settings = this.settings;
            UnlockMode unlockMode;
            if (spinner != null) {
                // The spinner position indexes choices directly, so choices must line up with the
                // spinner's items. A null entry falls back to the current unlock mode.
                unlockMode = (UnlockMode) this.choices.get(spinner.getSelectedItemPosition());
                if (unlockMode == null) {
                    unlockMode = settings.playUnlock;
                }
            } else {
                unlockMode = settings.playUnlock;
            }
            EditText numInput = this.countInput;
            // A null input keeps the current value. count maps to dailyLimit, time to interval and
            // penalty to roundSize.
            int count = numInput != null ? QuizHomeActivity.parseIntInput(numInput) : settings.dailyLimit;
            EditText numInput2 = this.timeInput;
            int time = numInput2 != null ? QuizHomeActivity.parseIntInput(numInput2) : settings.interval;
            EditText numInput3 = this.penaltyInput;
            int penalty = numInput3 != null ? QuizHomeActivity.parseIntInput(numInput3) : settings.roundSize;
            CompoundButton checkbox = this.checkbox;
            boolean checked = checkbox != null && checkbox.isChecked();
            int extra;
            // With the switch on, the extra input becomes required and its number is used. With
            // the switch off or absent, dailyDeferrals is kept.
            if (checkbox == null || !checkbox.isChecked()) {
                extra = settings.dailyDeferrals;
            } else {
                EditText extraInput = this.extraInput;
                if (extraInput == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                extra = QuizHomeActivity.parseIntInput(extraInput);
            }
            // The copy starts from the draft, not from settings, while the fallbacks above come
            // from settings. The final argument is passed to copy as given.
            GateSettings updated = GateSettings.copy(draft, time, penalty, count, 0, null, 0, false, unlockMode, false, 0, null, 0, false, 0, checked, extra, 32504);
            Function1 transform = this.transform;
            if (transform != null) {
                GateSettings transformed = (GateSettings) transform.invoke(updated);
                // A transform that returns null leaves the copied settings unchanged.
                if (transformed != null) {
                    updated = transformed;
                }
            }
            GateSettings sourceSettings = GateHelpers.applyModeDefaults(updated, this.profileId);
            // Disabled before launch so a second tap cannot start another save. The button is
            // passed to SaveSettingsJob along with the error view.
            this.submitButton.setEnabled(false);
            QuizHomeActivity quizHomeActivity = this.activity;
            // Launching returns normally when building succeeded, so only failures from the steps
            // above reach the error display below.
            result = z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(quizHomeActivity), null, null, new SaveSettingsJob(quizHomeActivity, quizHomeActivity, this.profileId, settings, sourceSettings, this.dialog, this.tag, this.submitButton, errorView, null), 3);
        } catch (Throwable th) {
            result = a.a_2.k(th);
        }
        Throwable error = Result.a(result);
        if (error != null) {
            String message = error.getMessage();
            if (message == null) {
                // Used when the caught exception carries no message.
                message = "请检查填写内容";
            }
            errorView.setText(message);
            // 0 is View.VISIBLE, which shows the message in place of the form's error area.
            errorView.setVisibility(0);
        }
    }
}
