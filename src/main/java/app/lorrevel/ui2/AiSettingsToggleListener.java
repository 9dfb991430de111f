/*
 * Turns a user's switch-on of an AI settings toggle into a connection test instead of a direct
 * change. The listener keeps the views and Ref holders taken from AiSettingsActivity. When the
 * switch goes on, it builds a config from the option list, the spinner and the two text inputs. It
 * then hands that config, the shared onSuccess and onFailure holders and an ActionTask to
 * AiSettingsActivity.runConnectionTest. The BooleanRef guard is shared with that ActionTask.
 */
package app.lorrevel.ui2;

import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import app.velbetra.android.lorrevel.AiSettingsActivity;
import kotlin.jvm.internal.Ref;

public final class AiSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final Ref.BooleanRef guard;
    public final androidx.appcompat.widget.SwitchCompat toggle;
    public final List options;
    public final Spinner spinner;
    public final EditText apiKeyInput;
    public final EditText endpointInput;
    public final AiSettingsActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef onSuccess;
    public final kotlin.jvm.internal.Ref.ObjectRef onFailure;
    public final AiSettingsCallback settings;

    public AiSettingsToggleListener(Ref.BooleanRef booleanRef, androidx.appcompat.widget.SwitchCompat toggle, List list, Spinner spinner, EditText apiKeyInput, EditText endpointInput, AiSettingsActivity aiSettingsActivity, kotlin.jvm.internal.Ref.ObjectRef onSuccess, kotlin.jvm.internal.Ref.ObjectRef onFailure, AiSettingsCallback settings) {
        this.guard = booleanRef;
        this.toggle = toggle;
        this.options = list;
        this.spinner = spinner;
        this.apiKeyInput = apiKeyInput;
        this.endpointInput = endpointInput;
        this.activity = aiSettingsActivity;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.settings = settings;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        int flags = AiSettingsActivity.NONE;
        // Switch-off events and any change made while guard is set are ignored, so only a fresh
        // switch-on starts a test.
        if (this.guard.element || !checked) {
            return;
        }
        // guard is raised around setChecked(false) so that any handler reading it sees this change
        // as programmatic. The toggle stays off while the test runs.
        this.guard.element = true;
        this.toggle.setChecked(false);
        this.guard.element = false;
        AiSettingsActivity.runConnectionTest(
            this.onSuccess,
            this.onFailure,
            this.activity,
            this.settings,
            AiSettingsActivity.createConfig(this.options, this.spinner, this.apiKeyInput, this.endpointInput),
            new ActionTask(this.toggle, this.activity, this.guard, 0));
    }
}
