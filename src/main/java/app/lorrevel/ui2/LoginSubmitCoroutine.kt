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
import app.valranix.AppUtils
import app.velbetra.android.MainApplication
import monitor.ScreenActionJob
import kotlinx.coroutines.Job
import java.util.LinkedHashMap

/**
 * Suspend block run for one login or recovery submit. The Ref holders are shared with the form, so
 * a later submit sees what this one stored.
 */
class LoginSubmitCoroutine(
    val modeRef: Ref.ObjectRef<AuthMode>,
    val resultRef: Ref.ObjectRef<Any?>,
    val rootLayout: LinearLayout,
    val content: GateActivityBase,
    val isRecoveryFlow: Boolean,
    val messageView: TextView,
    val onResult: (Any?) -> Unit,
    val request: AccountChallenge?,
    val api: ParentAccountManager,
    val session: ManagementAction,
    val account: String,
    val verified: Boolean,
    val phone: String,
    val password: String,
    val newPassword: String,
    val verifyCode: String?,
    val onFinished: (Boolean) -> Unit,
    val sessionRef: Ref.ObjectRef<Any?>,
    val passwordInput: EditText,
    val phoneInput: EditText,
    val codeInput: EditText?,
    val confirmInput: EditText,
    val confirmRef: Ref.ObjectRef<Job?>,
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
    val agreeCheckBox: CheckBox?,
    val agreementView: TextView,
    val stateRef: Ref.ObjectRef<Job?>,
    val options: List<EditText>,
    val cache: LinkedHashMap<AuthMode, TextView>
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
        // The claim has stored the parent's session: the family sync starts (when ready).
        withContext(Dispatchers.IO, ScreenActionJob((content.applicationContext as MainApplication).preferences, null, 8) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?)
        // If the form left the window while the IO steps ran, nothing is shown and onResult is
        // never called. resultRef still keeps the flow.
        if (rootLayout.isAttachedToWindow) {
            val inputMethodManager = content.getSystemService(InputMethodManager::class.java)
            // The window token is only meaningful while attached, which the check above ensures.
            inputMethodManager?.hideSoftInputFromWindow(rootLayout.windowToken, 0)
            // In the recovery flow a finished reset returns to the login form instead of finishing
            if (isRecoveryFlow && mode == AuthMode.RECOVER) {
                AppUtils.selectMode(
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
                    AuthMode.LOGIN,
                    api,
                    content,
                    isRecoveryFlow
                )
                // Written after the reset call, so the reset cannot overwrite this message.
                messageView.text = "密码已重设，请用新密码登录"
            } else {
                // A recovery outside the recovery flow ends like a login: a message, then the
                // result is handed on.
                showToast(content, if (mode == AuthMode.RECOVER) "重设已完成" else "登录成功", false)
                onResult(authResult)
            }
        }
    }
}
