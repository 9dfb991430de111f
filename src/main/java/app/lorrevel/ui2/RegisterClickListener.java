/*
 * Click handler that sends a verification code from the parent account form. It checks, in order,
 * that the agreement box is ticked in registration mode, that a captcha picture is loaded, that
 * the trimmed phone matches phoneValidator, and that the trimmed captcha is five ASCII letters or
 * digits. When all pass, the captcha is used up and an SmsCodeSendCoroutine with the form's state
 * is run through AppUtils.runBusyAction. The ObjectRef and BooleanRef fields are mutable cells
 * that the coroutine and runBusyAction also receive, so changes made through them are seen by all
 * holders.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.valranix.AppUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class RegisterClickListener implements View.OnClickListener {
    /**
     * Holds the form's current AuthMode. It is read here to decide whether agreement is required,
     * and it is passed on as the send mode.
     */
    public final ObjectRef subjectMode;
    public final CheckBox agreeBox;
    public final ObjectRef pictureRef;
    public final EditText phoneField;
    public final Regex phoneValidator;
    public final TextView errorView;
    public final EditText captchaField;
    public final ImageView captchaImage;
    public final ObjectRef codeState;
    public final ObjectRef tokenHolder;
    public final EditText passwordField;
    public final ObjectRef jobHolder;
    public final GateActivityBase host;
    public final LinearLayout panel;
    public final ParentAccountManager accountManager;
    public final LinearLayout rootLayout;
    public final LinearLayout progressContainer;
    public final Button submitButton;
    public final BooleanRef loadingFlag;
    public final BooleanRef enabledFlag;
    public final EditText confirmField;
    public final EditText nicknameField;
    public final EditText emailField;
    public final String countryCode;
    public final boolean retryMode;
    public final Button sendCodeButton;
    public final TextView countdownView;
    public final TextView titleView;
    public final List<EditText> subjects;
    public final LinkedHashMap<AuthMode, TextView> params;
    public final ObjectRef timerHolder;
    public final TextView statusText;
    public final ManagementAction callback;
    public final ObjectRef tokenRef;

    /**
     * The constructor only stores its arguments, but their order differs from the field order and
     * from the coroutine's constructor. Match argument positions carefully when editing call
     * sites.
     */
    public RegisterClickListener(ObjectRef objectRef, CheckBox checkBox, ObjectRef objectRef2, EditText editText, Regex regex, TextView textView, EditText editText2, ImageView imageView, ObjectRef objectRef3, ObjectRef objectRef4, EditText editText3, ObjectRef objectRef5, GateActivityBase gateActivityBase, LinearLayout linearLayout, ParentAccountManager parentAccountManager, LinearLayout linearLayout2, LinearLayout linearLayout3, Button button, BooleanRef booleanRef, BooleanRef booleanRef2, EditText editText4, EditText editText5, EditText editText6, String string, boolean bl, Button button2, TextView textView2, TextView textView3, List<EditText> list, LinkedHashMap<AuthMode, TextView> linkedHashMap, ObjectRef objectRef6, TextView textView4, ManagementAction managementAction, ObjectRef objectRef7) {
        this.subjectMode = objectRef;
        this.agreeBox = checkBox;
        this.pictureRef = objectRef2;
        this.phoneField = editText;
        this.phoneValidator = regex;
        this.errorView = textView;
        this.captchaField = editText2;
        this.captchaImage = imageView;
        this.codeState = objectRef3;
        this.tokenHolder = objectRef4;
        this.passwordField = editText3;
        this.jobHolder = objectRef5;
        this.host = gateActivityBase;
        this.panel = linearLayout;
        this.accountManager = parentAccountManager;
        this.rootLayout = linearLayout2;
        this.progressContainer = linearLayout3;
        this.submitButton = button;
        this.loadingFlag = booleanRef;
        this.enabledFlag = booleanRef2;
        this.confirmField = editText4;
        this.nicknameField = editText5;
        this.emailField = editText6;
        this.countryCode = string;
        this.retryMode = bl;
        this.sendCodeButton = button2;
        this.countdownView = textView2;
        this.titleView = textView3;
        this.subjects = list;
        this.params = linkedHashMap;
        this.timerHolder = objectRef6;
        this.statusText = textView4;
        this.callback = managementAction;
        this.tokenRef = objectRef7;
    }

    public final void onClick(View view) {
        ObjectRef objectRef = this.subjectMode;
        // Only REGISTER mode requires the agreement box. A missing checkbox counts as not agreed,
        // and the click returns without any error message.
        if (objectRef.element == AuthMode.REGISTER) {
            CheckBox checkBox = this.agreeBox;
            if (checkBox == null || !checkBox.isChecked()) {
                return;
            }
        }
        AccountPicture accountPicture = (AccountPicture)this.pictureRef.element;
        // With no captcha picture loaded, the click quietly does nothing until a picture has been
        // fetched.
        if (accountPicture == null) {
            return;
        }
        // The phone is trimmed before validation, so surrounding spaces are accepted. A mismatch
        // writes an error into errorView and stops.
        String string = StringsKt.trim(this.phoneField.getText().toString()).toString();
        if (!this.phoneValidator.matches(string)) {
            this.errorView.setText("\u8bf7\u8f93\u5165\u6709\u6548\u7684 11 \u4f4d\u624b\u673a\u53f7");
            return;
        }
        String string2 = StringsKt.trim(this.captchaField.getText().toString()).toString();
        // matches() needs the whole input to fit. For example, "ab12C" passes, while "ab12" and
        // "ab 12" fail and show an error.
        Pattern pattern = Pattern.compile("[A-Za-z0-9]{5}");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
        Intrinsics.checkNotNullParameter(string2, "input");
        if (!pattern.matcher(string2).matches()) {
            this.errorView.setText("\u8bf7\u8f93\u5165\u56fe\u7247\u4e2d\u7684 5 \u4e2a\u5b57\u7b26");
            return;
        }
        // The mode is captured before any state changes, so the coroutine gets the mode as it was
        // at click time.
        AuthMode smsCodeMode = (AuthMode)objectRef.element;
        // The captcha can be used only once. Clearing the picture means a second click returns
        // early at the picture check until a new picture is loaded.
        this.pictureRef.element = null;
        this.captchaImage.setImageDrawable(null);
        this.captchaField.getText().clear();
        // The coroutine receives the already-trimmed phone and captcha strings, not the fields, so
        // later edits do not affect this send.
        SmsCodeSendCoroutine sendTask = new SmsCodeSendCoroutine(this.codeState, accountPicture, this.tokenHolder, this.passwordField, this.errorView, this.jobHolder, this.host, this.panel, this.accountManager, smsCodeMode, string, string2, this.rootLayout, this.subjectMode, this.progressContainer, this.submitButton, this.loadingFlag, this.enabledFlag, this.captchaField, this.pictureRef, this.confirmField, this.nicknameField, this.emailField, this.countryCode, this.retryMode, this.sendCodeButton, this.countdownView, this.agreeBox, this.titleView, this.subjects, this.params, this.timerHolder, this.statusText, this.captchaImage, this.callback);
        // sendTask goes last to runBusyAction, together with the progress message and the shared
        // flags and views.
        AppUtils.runBusyAction(this.loadingFlag, this.errorView, this.tokenRef, this.host, this.rootLayout, this.subjectMode, this.progressContainer, this.submitButton, this.enabledFlag, this.captchaField, this.pictureRef, this.confirmField, this.nicknameField, this.emailField, this.countryCode, this.retryMode, this.sendCodeButton, this.countdownView, this.agreeBox, this.accountManager, this.titleView, this.jobHolder, this.subjects, this.params, this.panel, "\u6b63\u5728\u53d1\u9001\u9a8c\u8bc1\u7801\u2026", sendTask);
    }
}
