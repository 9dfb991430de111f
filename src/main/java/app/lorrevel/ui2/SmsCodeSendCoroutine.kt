package app.lorrevel.ui2

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.valranix.AppUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private suspend fun SmsCodeSendCoroutine(
    challengeRef: Ref.ObjectRef<AccountChallenge?>,
    accountSelection: AccountSelection,
    pendingRef: Ref.ObjectRef<Any?>,
    codeInput: EditText,
    statusText: TextView,
    refreshJobRef: Ref.ObjectRef<Job?>,
    owner: AppContext,
    container: LinearLayout,
    api: ApiC2,
    client: VerificationClient,
    phone: String,
    captchaValue: String,
    firstRow: LinearLayout,
    stateRef: Ref.ObjectRef<Any?>,
    secondRow: LinearLayout,
    sendButton: Button,
    sendingFlag: Ref.BooleanRef,
    verifiedFlag: Ref.BooleanRef,
    phoneInput: EditText,
    timerRef: Ref.ObjectRef<Any?>,
    captchaInput: EditText,
    passwordInput: EditText,
    confirmInput: EditText,
    mode: String,
    isRegister: Boolean,
    submitButton: Button,
    hintText: TextView,
    agreeBox: CheckBox,
    errorText: TextView,
    items: List<Any?>,
    itemMap: LinkedHashMap<Any?, Any?>,
    captchaRef: Ref.ObjectRef<Any?>,
    countdownText: TextView,
    captchaImage: ImageView,
    callback: RefreshCallback
) {
        // There is no catch here, so a failed send reaches the caller, but the finally block still
        // runs first.
        try {
            // The request runs off the main thread, and its result must be a String, which becomes
            // the challenge code.
            val code = withContext(Dispatchers.IO, SendSmsCodeTask(api, accountSelection, client, phone, captchaValue, null)) as String
            // Pairs the code with the account selected at send time.
            challengeRef.element = AccountChallenge(accountSelection.account, code)
            pendingRef.element = null
            codeInput.text.clear()
            statusText.setText("验证码已发送")
            // The launched job is tied to the owner's lifecycle and stored in refreshJobRef, the
            // same ref the coroutine receives.
            refreshJobRef.element = owner.lifecycleScope.launch(block = DelayedRefreshCoroutine(refreshJobRef, container, firstRow, stateRef, secondRow, sendButton, sendingFlag, verifiedFlag, phoneInput, timerRef, captchaInput, passwordInput, confirmInput, mode, isRegister, submitButton, hintText, agreeBox, api, errorText, items, itemMap, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
        } finally {
            // Refresh the captcha views whether the request succeeded or not
            if (container.isAttachedToWindow) {
                AppUtils.refreshCaptchaState(captchaRef, verifiedFlag, stateRef, countdownText, api, owner, timerRef, captchaImage, phoneInput, firstRow, secondRow, sendButton, sendingFlag, captchaInput, passwordInput, confirmInput, mode, isRegister, submitButton, hintText, agreeBox, errorText, refreshJobRef, items, itemMap, container, callback)
            }
        }
}
