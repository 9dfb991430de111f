/*
 * No-argument function that, when invoked, reads the model list, spinner and both text fields
 * through AiSettingsActivity.createConfig and hands the resulting AiProviderConfig to
 * runConnectionTest. It passes along the shared result and error boxes, the activity, the callback
 * and a new AiSettingsAction tagged 1. It returns Unit.
 */
package app.lorrevel.ui2;

import android.widget.EditText;
import android.widget.Spinner;

import app.velbetra.android.lorrevel.AiSettingsActivity;

import java.util.List;

public final class AiSettingsSaveTask implements kotlin.jvm.functions.Function0 {
    public final List models;
    public final Spinner spinner;
    public final EditText firstInput;
    public final EditText secondInput;
    /**
     * These boxes are passed to runConnectionTest as the same instances, so that call and the code
     * that built this task share them.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef resultRef;
    public final kotlin.jvm.internal.Ref.ObjectRef errorRef;
    public final AiSettingsActivity activity;
    public final AiSettingsCallback callback;

    public AiSettingsSaveTask(List listOfModels, Spinner spinner, EditText firstEdit, EditText secondEdit, AiSettingsActivity activity, kotlin.jvm.internal.Ref.ObjectRef resultRef, kotlin.jvm.internal.Ref.ObjectRef errorRef, AiSettingsCallback callback) {
        this.models = listOfModels;
        this.spinner = spinner;
        this.firstInput = firstEdit;
        this.secondInput = secondEdit;
        this.activity = activity;
        this.resultRef = resultRef;
        this.errorRef = errorRef;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // The config is rebuilt on every invoke, so it reflects the spinner selection and text
        // present at call time rather than at construction.
        AiProviderConfig config = AiSettingsActivity.createConfig(this.models, this.spinner, this.firstInput, this.secondInput);
        AiSettingsActivity.runConnectionTest(
                this.resultRef, this.errorRef,
                this.activity, this.callback,
                config,
                new AiSettingsAction(this.activity, 1)
        );
        return kotlin.Unit.INSTANCE;
    }
}
