/*
 * Runs when the AI settings are saved: it reads the provider form, works out which of the config
 * and the two switches differ from their last saved values, and decides whether the config must be
 * verified first. It then disables every control, sets the save button to a checking or saving
 * label, and hands the work to a new AiSettingsSaver on the activity's lifecycle scope. The
 * saved-state holders are Ref objects shared with the activity and the saver, so any value the
 * saver writes back is what the next save compares against.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;


import app.velbetra.android.lorrevel.AiSettingsActivity;

import cn.zilvbaoapp.android.R;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class AiSettingsSaveAction implements Function0 {
    public final androidx.appcompat.widget.SwitchCompat primarySwitch;
    public final androidx.appcompat.widget.SwitchCompat secondarySwitch;
    public final AiSettingsCallback verifier;
    /**
     * Holds the list of views to lock during a save; invoke throws if it is still null, so the
     * activity must fill it before the action can run.
     */
    public final Ref.ObjectRef controlsRef;
    public final Ref.ObjectRef saveRef;
    public final AiSettingsActivity activity;
    public final List providers;
    public final Spinner providerSpinner;
    public final EditText apiKeyInput;
    public final EditText modelInput;
    /**
     * savedConfigRef, primarySaved and secondarySaved hold the last saved state; invoke compares
     * the form against them and passes the same Ref objects on to the saver.
     */
    public final Ref.ObjectRef savedConfigRef;
    public final Ref.BooleanRef primarySaved;
    public final Ref.BooleanRef secondarySaved;
    public final AiSettingsStore repository;
    /**
     * Not read here; it is only forwarded to the saver.
     */
    public final Ref.BooleanRef busyFlag;

    public AiSettingsSaveAction(androidx.appcompat.widget.SwitchCompat primarySwitch, androidx.appcompat.widget.SwitchCompat secondarySwitch, AiSettingsCallback verifier, Ref.ObjectRef controlsRef, Ref.ObjectRef saveRef, AiSettingsActivity activity, List providers, Spinner providerSpinner, EditText apiKeyInput, EditText modelInput, Ref.ObjectRef savedConfigRef, Ref.BooleanRef primarySaved, Ref.BooleanRef secondarySaved, AiSettingsStore repository, Ref.BooleanRef busyFlag) {
        this.primarySwitch = primarySwitch;
        this.secondarySwitch = secondarySwitch;
        this.verifier = verifier;
        this.controlsRef = controlsRef;
        this.saveRef = saveRef;
        this.activity = activity;
        this.providers = providers;
        this.providerSpinner = providerSpinner;
        this.apiKeyInput = apiKeyInput;
        this.modelInput = modelInput;
        this.savedConfigRef = savedConfigRef;
        this.primarySaved = primarySaved;
        this.secondarySaved = secondarySaved;
        this.repository = repository;
        this.busyFlag = busyFlag;
    }

    @Override
    public final Object invoke() {
        // The config is rebuilt from the current spinner selection and both text inputs on every
        // save, so it reflects unsaved edits.
        AiProviderConfig config = AiSettingsActivity.readProviderConfig(this.providers, this.providerSpinner, this.apiKeyInput, this.modelInput);
        Ref.ObjectRef savedConfigRef = this.savedConfigRef;
        // Only pass the config on when it differs from the saved one
        AiProviderConfig changedConfig = !config.equals(savedConfigRef.element) ? config : null;
        androidx.appcompat.widget.SwitchCompat primarySwitch = this.primarySwitch;
        boolean primaryChecked = primarySwitch.isChecked();
        // primaryChange is three-valued: TRUE or FALSE when the switch differs from the saved
        // state, null when it is unchanged. For example, saved false and now checked gives TRUE,
        // while saved true and now checked gives null.
        Boolean primaryChange = primaryChecked;
        Ref.BooleanRef primarySaved = this.primarySaved;
        if (primaryChecked == primarySaved.element) {
            primaryChange = null;
        }
        androidx.appcompat.widget.SwitchCompat secondarySwitch = this.secondarySwitch;
        boolean secondaryChecked = secondarySwitch.isChecked();
        // Same three-valued rule for the secondary switch.
        Boolean secondaryChange = secondaryChecked;
        Ref.BooleanRef secondarySaved = this.secondarySaved;
        if (secondaryChecked == secondarySaved.element) {
            secondaryChange = null;
        }
        Boolean enabled = Boolean.TRUE;
        boolean turningOn;
        // turningOn is true only when at least one switch goes from off to on. Switching one off
        // while leaving the other unchanged gives FALSE and null, so turningOn is false.
        if (!Intrinsics.areEqual(primaryChange, enabled) && !Intrinsics.areEqual(secondaryChange, enabled)) {
            turningOn = false;
        } else {
            turningOn = true;
        }
        AiSettingsCallback verifier = this.verifier;
        boolean needsCheck;
        // isVerified is consulted only when a switch is being turned on; otherwise the
        // short-circuit skips it and no check is requested.
        if (turningOn && !verifier.isVerified(config)) {
            needsCheck = true;
        } else {
            needsCheck = false;
        }
        Ref.ObjectRef controlsRef = this.controlsRef;
        Object controls = controlsRef.element;
        if (controls == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controls");
            throw null;
        }
        // Every control is disabled before the saver starts, so the form cannot be edited or
        // submitted again while the save is in flight; controlsRef is handed to the saver as well.
        Iterator iterator = ((List) controls).iterator();
        while (iterator.hasNext()) {
            ((View) iterator.next()).setEnabled(false);
        }
        Ref.ObjectRef saveRef = this.saveRef;
        Object save = saveRef.element;
        if (save == null) {
            Intrinsics.throwUninitializedPropertyAccessException("save");
            throw null;
        }
        ((Button) save).setText(needsCheck ? R.string.qg_ai_checking : R.string.qg_ai_saving);
        AiSettingsActivity activity = this.activity;
        // Refs are passed rather than their values, so the saver works on the same saved state
        // this action compared against.
        // AiSettingsSaver declares its body as a suspend run(), launched here in that form.
        Boolean primaryRequest = primaryChange;
        // The changes are copied into locals so the lambda captures fixed values; changedConfig,
        // primaryRequest and secondaryRequest stay null for parts that did not change.
        Boolean secondaryRequest = secondaryChange;
        z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(activity), null, null,
                (scope, cont) -> new AiSettingsSaver(saveRef, controlsRef, needsCheck, activity, verifier, config, turningOn, changedConfig, this.repository, primaryRequest, secondaryRequest, savedConfigRef, primarySaved, primarySwitch, secondarySaved, secondarySwitch, this.busyFlag).run((kotlin.coroutines.Continuation) cont), 3);
        // Returns Unit to satisfy Function0; the save itself continues asynchronously.
        return Unit.INSTANCE;
    }
}
