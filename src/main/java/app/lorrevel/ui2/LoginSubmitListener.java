/*
 * Runs when the auth form's submit button is clicked: it reads the form, checks it against the
 * rules of the current mode, and either shows one error message or hands everything on to start
 * verification. The mode and several other pieces of state live in Ref holders shared with other
 * code, so each click sees their current values rather than those at construction. Most fields
 * play no part in the checks; they are forwarded unchanged to AppUtils.runBusyAction and to the
 * LoginSubmitCoroutine it receives.
 */
package app.lorrevel.ui2;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import app.valranix.AppUtils;
import kotlin.jvm.internal.Intrinsics;

/** Validates the login, register or recover form before starting verification. */
public final class LoginSubmitListener implements View.OnClickListener {
    /**
     * Shared mutable holder of the current AuthMode; it is read on every click, so switching tabs
     * after construction changes which checks apply.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef mode;
    public final CheckBox agreeCheckBox;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final EditText passwordInput;
    public final boolean needParentPassword;
    public final EditText parentPasswordInput;
    /**
     * Holds the AccountChallenge from the SMS step, or null while no code has been requested;
     * outside LOGIN a null value fails validation.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef smsCodeState;
    public final kotlin.text.Regex phoneValidator;
    public final String passwordLabel;
    public final EditText confirmPasswordInput;
    public final TextView errorView;
    public final kotlin.jvm.internal.Ref.ObjectRef submitState;
    public final LinearLayout progressContainer;
    public final GateActivityBase repository;
    public final boolean parentModeEnabled;
    public final kotlin.jvm.functions.Function1 onDone;
    public final ParentAccountManager sessionStore;
    public final ManagementAction api;
    public final kotlin.jvm.functions.Function1 onSuccess;
    public final kotlin.jvm.internal.Ref.ObjectRef phoneState;
    public final kotlin.jvm.internal.Ref.BooleanRef loginStep;
    public final TextView hintView;
    public final kotlin.jvm.internal.Ref.ObjectRef codeState;
    public final ImageView eyeIcon;
    public final EditText nicknameInput;
    public final LinearLayout passwordRow;
    public final LinearLayout codeRow;
    public final Button submitButton;
    public final kotlin.jvm.internal.Ref.BooleanRef timerState;
    public final Button sendCodeButton;
    public final TextView countdownView;
    public final TextView agreementView;
    public final kotlin.jvm.internal.Ref.ObjectRef tabState;
    public final List options;
    public final LinkedHashMap cache;
    public final kotlin.jvm.internal.Ref.ObjectRef clickState;

    public LoginSubmitListener(kotlin.jvm.internal.Ref.ObjectRef mode, CheckBox agreeCheckBox, EditText phoneInput, EditText codeInput,
                               EditText passwordInput, boolean needParentPassword, EditText parentPasswordInput,
                               kotlin.jvm.internal.Ref.ObjectRef smsCodeState, kotlin.text.Regex phoneValidator, String passwordLabel, EditText confirmPasswordInput,
                               TextView errorView, kotlin.jvm.internal.Ref.ObjectRef submitState, LinearLayout progressContainer,
                               GateActivityBase repository, boolean parentModeEnabled, kotlin.jvm.functions.Function1 onDone,
                               ParentAccountManager sessionStore, ManagementAction api, kotlin.jvm.functions.Function1 onSuccess,
                               kotlin.jvm.internal.Ref.ObjectRef phoneState, kotlin.jvm.internal.Ref.BooleanRef loginStep, TextView hintView, kotlin.jvm.internal.Ref.ObjectRef codeState,
                               ImageView eyeIcon, EditText nicknameInput, LinearLayout passwordRow, LinearLayout codeRow,
                               Button submitButton, kotlin.jvm.internal.Ref.BooleanRef timerState, Button sendCodeButton, TextView countdownView,
                               TextView agreementView, kotlin.jvm.internal.Ref.ObjectRef tabState, List options, LinkedHashMap cache,
                               kotlin.jvm.internal.Ref.ObjectRef clickState) {
        this.mode = mode;
        this.agreeCheckBox = agreeCheckBox;
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.needParentPassword = needParentPassword;
        this.parentPasswordInput = parentPasswordInput;
        this.smsCodeState = smsCodeState;
        this.phoneValidator = phoneValidator;
        this.passwordLabel = passwordLabel;
        this.confirmPasswordInput = confirmPasswordInput;
        this.errorView = errorView;
        this.submitState = submitState;
        this.progressContainer = progressContainer;
        this.repository = repository;
        this.parentModeEnabled = parentModeEnabled;
        this.onDone = onDone;
        this.sessionStore = sessionStore;
        this.api = api;
        this.onSuccess = onSuccess;
        this.phoneState = phoneState;
        this.loginStep = loginStep;
        this.hintView = hintView;
        this.codeState = codeState;
        this.eyeIcon = eyeIcon;
        this.nicknameInput = nicknameInput;
        this.passwordRow = passwordRow;
        this.codeRow = codeRow;
        this.submitButton = submitButton;
        this.timerState = timerState;
        this.sendCodeButton = sendCodeButton;
        this.countdownView = countdownView;
        this.agreementView = agreementView;
        this.tabState = tabState;
        this.options = options;
        this.cache = cache;
        this.clickState = clickState;
    }

    @Override
    public final void onClick(View view) {
        Object parentField;
        AccountChallenge accountChallenge;
        boolean parentPasswordValid;
        // Outside RECOVER, a missing or unchecked agreement box stops the click silently: no
        // message is shown and nothing starts.
        if (this.mode.element != AuthMode.RECOVER) {
            CheckBox checkBox = this.agreeCheckBox;
            if (checkBox == null || !checkBox.isChecked()) {
                return;
            }
        }
        String error = null;
        // Phone and code pass through y1.i_2.E0 before checking, while the password is used
        // exactly as typed.
        String phone = y1.i_2.E0(this.phoneInput.getText().toString()).toString();
        String code = y1.i_2.E0(this.codeInput.getText().toString()).toString();
        String password = this.passwordInput.getText().toString();
        // parentSecret mirrors the password only when needParentPassword is set, otherwise it is
        // empty; it goes to the coroutine without any check of its own.
        String parentSecret = this.needParentPassword ? password : "";
        String parentPasswordText = null;
        // The parent password is read only in REGISTER and only when its field exists; otherwise
        // it stays null and its length check below is skipped.
        EditText editText = this.parentPasswordInput;
        if (editText != null) {
            kotlin.jvm.internal.Ref.ObjectRef modeRef = this.mode;
            if (modeRef.element == AuthMode.REGISTER) {
                parentField = editText;
            } else {
                parentField = null;
            }
            if (parentField != null) {
                Editable text = editText.getText();
                if (text != null) {
                    parentPasswordText = text.toString();
                }
            }
        }
        String parentPassword = parentPasswordText;
        // LOGIN never uses an SMS challenge, so the challenge handed on is null there even if one
        // was requested earlier.
        if (this.mode.element == AuthMode.LOGIN) {
            accountChallenge = null;
        } else {
            accountChallenge = (AccountChallenge) this.smsCodeState.element;
        }
        // Checks run in a fixed order, and each later one is reached only while no message is set,
        // so the user sees a single message: phone first, then SMS code, then password, then
        // parent password or confirmation.
        if (!this.phoneValidator.matches(phone)) {
            error = "请输入有效的 11 位手机号";
        } else {
            if (this.mode.element != AuthMode.LOGIN) {
                if (accountChallenge == null) {
                    error = "请获取并输入 6 位短信验证码";
                } else {
                    // The code must be exactly six digits: 123456 passes, while 12345 or 1234567
                    // fail.
                    Pattern pattern = Pattern.compile("\\d{6}");
                    Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
                    Intrinsics.checkNotNullParameter(code, "input");
                    if (!pattern.matcher(code).matches()) {
                        error = "请获取并输入 6 位短信验证码";
                    }
                }
            }
            // A missing or malformed SMS code is reported before any password problem.
            if (error == null) {
                int length = password.length();
                // Accepts lengths 6 through 64 inclusive: a 64-character password passes and a
                // 65-character one fails; the y1.i_2.q0 test must also be false.
                if (6 <= length && length < 65 && !y1.i_2.q0(password)) {
                    if (parentPassword != null) {
                        int parentLength = parentPassword.length();
                        // The same 6 to 64 range written as its negation: 5 or fewer characters,
                        // or 65 or more, marks the parent password invalid.
                        if (5 >= parentLength || parentLength >= 65 || y1.i_2.q0(parentPassword)) {
                            parentPasswordValid = false;
                        } else {
                            parentPasswordValid = true;
                        }
                        if (!parentPasswordValid) {
                            error = "家长管理密码须为 6–64 位";
                        }
                    }
                    // The confirmation check applies only in RECOVER, where the parent password is
                    // always null, so it never replaces the parent-password message.
                    if (this.mode.element == AuthMode.RECOVER && !password.equals(this.confirmPasswordInput.getText().toString())) {
                        error = "两次输入的密码不一致";
                    }
                } else {
                    // The message starts with passwordLabel, so it names whichever password field
                    // the caller labelled.
                    error = this.passwordLabel.concat("须为 6–64 位");
                }
            }
        }
        TextView textView = this.errorView;
        // On failure only the error view changes; every field and Ref keeps its value, so the user
        // can fix the input and click again.
        if (error != null) {
            textView.setText(error);
        } else {
            // Reached only when all checks pass. The values read in this click, including the
            // challenge, parent secret and parent password, are frozen into a
            // LoginSubmitCoroutine, which AppUtils.runBusyAction receives together with the form
            // views, the shared Ref holders and a verifying progress label.
            AppUtils.runBusyAction(this.timerState, textView, this.clickState, this.repository, this.passwordRow, this.mode, this.codeRow, this.submitButton, this.loginStep, this.nicknameInput, this.codeState, this.confirmPasswordInput, this.parentPasswordInput, this.passwordInput, this.passwordLabel, this.parentModeEnabled, this.sendCodeButton, this.countdownView, this.agreeCheckBox, this.sessionStore, this.agreementView, this.tabState, this.options, this.cache, this.progressContainer, "正在验证…", new LoginSubmitCoroutine(this.mode, this.submitState, this.progressContainer, this.repository, this.parentModeEnabled, textView, this.onDone, accountChallenge, this.sessionStore, this.api, phone, this.needParentPassword, password, code, parentSecret, parentPassword, this.onSuccess, this.smsCodeState, this.codeInput, this.passwordInput, this.parentPasswordInput, this.confirmPasswordInput, this.phoneState, this.loginStep, this.hintView, this.codeState, this.eyeIcon, this.nicknameInput, this.passwordRow, this.codeRow, this.submitButton, this.timerState, this.passwordLabel, this.sendCodeButton, this.countdownView, this.agreeCheckBox, this.agreementView, this.tabState, this.options, this.cache));
        }
    }
}
