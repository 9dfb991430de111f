package app.lorrevel.ui2;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * The login form's agreement box: ticking or unticking it refreshes which buttons are enabled.
 */
public final class AgreementCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final LinearLayout codeRow;
    public final Ref.ObjectRef selectedMode;
    public final LinearLayout captchaPanel;
    public final Button refreshButton;
    public final Ref.BooleanRef busy;
    public final Ref.BooleanRef captchaLoading;
    public final EditText captchaInput;
    public final Ref.ObjectRef captchaId;
    public final EditText confirmPasswordInput;
    public final EditText managementPasswordInput;
    public final EditText passwordInput;
    public final String passwordLabel;
    public final boolean compact;
    public final Button submitButton;
    public final TextView subtitle;
    public final CheckBox agreementBox;
    public final ParentAccountManager accountService;
    public final TextView sendCodeButton;
    public final Ref.ObjectRef countdownJob;
    public final List editTexts;
    public final LinkedHashMap tabs;

    public AgreementCheckedListener(LinearLayout codeRow, Ref.ObjectRef selectedMode, LinearLayout captchaPanel,
            Button refreshButton, Ref.BooleanRef busy, Ref.BooleanRef captchaLoading, EditText captchaInput,
            Ref.ObjectRef captchaId, EditText confirmPasswordInput, EditText managementPasswordInput,
            EditText passwordInput, String passwordLabel, boolean compact, Button submitButton, TextView subtitle,
            CheckBox agreementBox, ParentAccountManager accountService, TextView sendCodeButton,
            Ref.ObjectRef countdownJob, List editTexts, LinkedHashMap tabs) {
        this.codeRow = codeRow;
        this.selectedMode = selectedMode;
        this.captchaPanel = captchaPanel;
        this.refreshButton = refreshButton;
        this.busy = busy;
        this.captchaLoading = captchaLoading;
        this.captchaInput = captchaInput;
        this.captchaId = captchaId;
        this.confirmPasswordInput = confirmPasswordInput;
        this.managementPasswordInput = managementPasswordInput;
        this.passwordInput = passwordInput;
        this.passwordLabel = passwordLabel;
        this.compact = compact;
        this.submitButton = submitButton;
        this.subtitle = subtitle;
        this.agreementBox = agreementBox;
        this.accountService = accountService;
        this.sendCodeButton = sendCodeButton;
        this.countdownJob = countdownJob;
        this.editTexts = editTexts;
        this.tabs = tabs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        app.valranix.AppUtils.refreshFormState(codeRow, selectedMode, captchaPanel, refreshButton, busy, captchaLoading,
                captchaInput, captchaId, confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel,
                compact, submitButton, subtitle, agreementBox, accountService, sendCodeButton, countdownJob, editTexts,
                tabs);
    }
}
