package app.lorrevel.ui2

import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ui.LoginForm
import java.util.LinkedHashMap

/**
 * Suspend block run for one login or recovery submit. The Ref holders are shared with the form, so
 * a later submit sees what this one stored.
 */
class LoginSubmitCoroutine(
    val modeRef: Ref.ObjectRef<LoginMode>,
    val resultRef: Ref.ObjectRef<AccountFlow?>,
    val rootLayout: LinearLayout,
    val content: AppContext,
    val isRecoveryFlow: Boolean,
    val messageView: TextView,
    val onResult: (Any?) -> Unit,
    val request: Resume,
    val api: ApiClient2,
    val session: AccountOperation,
    val account: String,
    val verified: Boolean,
    val phone: String,
    val password: String,
    val newPassword: String,
    val verifyCode: String,
    val onFinished: (Any?) -> Unit,
    val sessionRef: Ref.ObjectRef<Any?>,
    val passwordInput: EditText,
    val phoneInput: EditText,
    val codeInput: EditText,
    val confirmInput: EditText,
    val confirmRef: Ref.ObjectRef<Any?>,
    val changedRef: Ref.BooleanRef,
    val messageLabel: TextView,
    val tabRef: Ref.ObjectRef<Any?>,
    val eyeIcon: ImageView,
    val nicknameInput: EditText,
    val passwordRow: LinearLayout,
    val codeRow: LinearLayout,
    val submitButton: Button,
    val flagRef: Ref.BooleanRef,
    val hintKey: String,
    val sendCodeButton: Button,
    val countdownView: TextView,
    val agreeCheckBox: CheckBox,
    val agreementView: TextView,
    val stateRef: Ref.ObjectRef<Any?>,
    val options: List<Any?>,
    val cache: LinkedHashMap<String, Any?>
) : suspend () -> Unit {
    
    override suspend fun invoke() {
        val mode = modeRef.element
        // A flow kept from an earlier submit is reused, so a retry skips AccountVerifier and only
        // repeats the code step below.
        var currentResult = resultRef.element
        if (currentResult == null) {
            currentResult = withContext(
                Dispatchers.IO,
                AccountVerifier(
                    request,
                    api,
                    session,
                    mode,
                    account,
                    verified,
                    phone,
                    password,
                    newPassword,
                    null
                ) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
            )
            // Stored before the code step runs, so if SuspendTask throws, the next submit starts
            // from this flow instead of verifying again.
            resultRef.element = currentResult
        }
        // Always runs, even with a reused flow, using the code typed for this submit.
        val authResult = withContext(
            Dispatchers.IO,
            SuspendTask(
                api,
                currentResult,
                verifyCode,
                null,
                0
            ) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
        )
        // If the form left the window while the IO steps ran, nothing is shown and onResult is
        // never called. resultRef still keeps the flow.
        if (rootLayout.isAttachedToWindow) {
            val inputMethodManager = content.getSystemService(InputMethodManager::class.java)
            // The window token is only meaningful while attached, which the check above ensures.
            inputMethodManager?.hideSoftInputFromWindow(rootLayout.windowToken, 0)
            // In the recovery flow a finished reset returns to the login form instead of finishing
            if (isRecoveryFlow && mode == LoginMode.RECOVER) {
                LoginForm.resetLoginForm(
                    submitButton,
                    sendCodeButton,
                    agreeCheckBox,
                    passwordInput,
                    phoneInput,
                    codeInput,
                    confirmInput,
                    nicknameInput,
                    eyeIcon,
                    passwordRow,
                    codeRow,
                    rootLayout,
                    messageView,
                    messageLabel,
                    countdownView,
                    agreementView,
                    hintKey,
                    cache,
                    options,
                    onFinished,
                    changedRef,
                    flagRef,
                    modeRef,
                    sessionRef,
                    resultRef,
                    confirmRef,
                    tabRef,
                    stateRef,
                    session,
                    LoginMode.LOGIN,
                    api,
                    content,
                    isRecoveryFlow
                )
                // Written after the reset call, so the reset cannot overwrite this message.
                messageView.text = "密码已重设，请用新密码登录"
            } else {
                // A recovery outside the recovery flow ends like a login: a message, then the
                // result is handed on.
                content.showToast(if (mode == LoginMode.RECOVER) "重设已完成" else "登录成功", false)
                onResult(authResult)
            }
        }
    }
}
