package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * The login form's "换一张" button: loads a new captcha for the selected mode. The Ref holders are
 * the form's shared state, read at click time.
 */
public final class CaptchaRefreshClickListener implements View.OnClickListener {
    public final Ref.ObjectRef captchaJob;
    public final Ref.BooleanRef captchaLoading;
    public final Ref.ObjectRef selectedMode;
    public final TextView captchaStatus;
    public final ParentAccountManager accountService;
    public final GateActivityBase activity;
    public final Ref.ObjectRef captchaId;
    public final ImageView captchaImage;
    public final EditText captchaInput;
    public final LinearLayout codeRow;
    public final LinearLayout captchaPanel;
    public final Button refreshButton;
    public final Ref.BooleanRef busy;
    public final EditText confirmPasswordInput;
    public final EditText managementPasswordInput;
    public final EditText passwordInput;
    public final String passwordLabel;
    public final boolean compact;
    public final Button submitButton;
    public final TextView subtitle;
    public final CheckBox agreementBox;
    public final TextView sendCodeButton;
    public final Ref.ObjectRef countdownJob;
    public final List editTexts;
    public final LinkedHashMap tabs;
    public final LinearLayout root;
    public final ManagementAction purpose;

    public CaptchaRefreshClickListener(Ref.ObjectRef captchaJob, Ref.BooleanRef captchaLoading, Ref.ObjectRef selectedMode,
            TextView captchaStatus, ParentAccountManager accountService, GateActivityBase activity, Ref.ObjectRef captchaId,
            ImageView captchaImage, EditText captchaInput, LinearLayout codeRow, LinearLayout captchaPanel,
            Button refreshButton, Ref.BooleanRef busy, EditText confirmPasswordInput, EditText managementPasswordInput,
            EditText passwordInput, String passwordLabel, boolean compact, Button submitButton, TextView subtitle,
            CheckBox agreementBox, TextView sendCodeButton, Ref.ObjectRef countdownJob, List editTexts,
            LinkedHashMap tabs, LinearLayout root, ManagementAction purpose) {
        this.captchaJob = captchaJob;
        this.captchaLoading = captchaLoading;
        this.selectedMode = selectedMode;
        this.captchaStatus = captchaStatus;
        this.accountService = accountService;
        this.activity = activity;
        this.captchaId = captchaId;
        this.captchaImage = captchaImage;
        this.captchaInput = captchaInput;
        this.codeRow = codeRow;
        this.captchaPanel = captchaPanel;
        this.refreshButton = refreshButton;
        this.busy = busy;
        this.confirmPasswordInput = confirmPasswordInput;
        this.managementPasswordInput = managementPasswordInput;
        this.passwordInput = passwordInput;
        this.passwordLabel = passwordLabel;
        this.compact = compact;
        this.submitButton = submitButton;
        this.subtitle = subtitle;
        this.agreementBox = agreementBox;
        this.sendCodeButton = sendCodeButton;
        this.countdownJob = countdownJob;
        this.editTexts = editTexts;
        this.tabs = tabs;
        this.root = root;
        this.purpose = purpose;
    }

    @Override
    public final void onClick(View view) {
        app.valranix.AppUtils.reloadCaptcha(captchaJob, captchaLoading, selectedMode, captchaStatus, accountService,
                activity, captchaId, captchaImage, captchaInput, codeRow, captchaPanel, refreshButton, busy,
                confirmPasswordInput, managementPasswordInput, passwordInput, passwordLabel, compact, submitButton,
                subtitle, agreementBox, sendCodeButton, countdownJob, editTexts, tabs, root, purpose);
    }
}
