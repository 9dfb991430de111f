/*
 * Holds the suspend block that asks ParentAccountManager for an SMS challenge on the IO dispatcher
 * and stores the code as an AccountChallenge. It also clears the entered code and launches
 * DelayedRefreshCoroutine in the owner's lifecycleScope. The many Ref holders are shared with the
 * other blocks of the form, so values written here are what those blocks later read. The captcha
 * is reloaded through AppUtils.reloadCaptcha in every outcome, provided the container is still
 * attached.
 */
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

/**
 * The send-code job of the parent-account form: asks for an SMS challenge, then starts the resend
 * countdown. RegisterClickListener hands it to AppUtils.runBusyAction.
 */
class SmsCodeSendCoroutine(
    private val challengeRef: Ref.ObjectRef<Any?>,
    private val accountSelection: AccountPicture,
    private val pendingRef: Ref.ObjectRef<Any?>,
    private val codeInput: EditText,
    private val statusText: TextView,
    private val refreshJobRef: Ref.ObjectRef<Job?>,
    private val owner: GateActivityBase,
    private val container: LinearLayout,
    private val api: ParentAccountManager,
    private val client: AuthMode,
    private val phone: String,
    private val captchaValue: String,
    private val firstRow: LinearLayout,
    private val stateRef: Ref.ObjectRef<AuthMode>,
    private val secondRow: LinearLayout,
    private val sendButton: Button,
    private val sendingFlag: Ref.BooleanRef,
    private val verifiedFlag: Ref.BooleanRef,
    private val phoneInput: EditText,
    private val timerRef: Ref.ObjectRef<Any?>,
    private val captchaInput: EditText,
    private val passwordInput: EditText?,
    private val confirmInput: EditText,
    private val mode: String,
    private val isRegister: Boolean,
    private val submitButton: Button,
    private val hintText: TextView,
    private val agreeBox: CheckBox?,
    private val errorText: TextView,
    private val items: List<EditText>,
    private val itemMap: LinkedHashMap<AuthMode, TextView>,
    private val captchaRef: Ref.ObjectRef<Job?>,
    private val countdownText: TextView,
    private val captchaImage: ImageView,
    private val callback: ManagementAction
) : suspend () -> Any? {
    // On success the block returns Unit. An exception from the challenge request is not caught
    // here: it propagates to the caller after the finally block has run.
    override suspend fun invoke(): Any? {
        try {
            // The result of ChallengeContinuation is cast to String and becomes the challenge
            // code, tied to the flow of the chosen account.
            val code = withContext(Dispatchers.IO, ChallengeContinuation(api, accountSelection, client, phone, captchaValue, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?) as String
            challengeRef.element = AccountChallenge(accountSelection.flow, code)
            pendingRef.element = null
            // The previous code input is cleared because a code typed for an earlier challenge
            // would not match the new one.
            codeInput.text.clear()
            statusText.setText("验证码已发送")
            // The Job is kept in refreshJobRef, the same holder passed into
            // DelayedRefreshCoroutine and reloadCaptcha, so later code can reach or replace this
            // job through it.
            refreshJobRef.element = owner.lifecycleScope.launch(block = DelayedRefreshCoroutine(refreshJobRef, container, firstRow, stateRef, secondRow, sendButton, sendingFlag, verifiedFlag, phoneInput, timerRef, captchaInput, passwordInput, confirmInput, mode, isRegister, submitButton, hintText, agreeBox, api, errorText, items, itemMap) as suspend kotlinx.coroutines.CoroutineScope.() -> Unit)
        } finally {
            // Refresh the captcha views whether the request succeeded or not
            if (container.isAttachedToWindow) {
                // The isAttachedToWindow check skips the reload once the form's views are no
                // longer on screen.
                AppUtils.reloadCaptcha(captchaRef, verifiedFlag, stateRef, countdownText, api, owner, timerRef, captchaImage, phoneInput, firstRow, secondRow, sendButton, sendingFlag, captchaInput, passwordInput, confirmInput, mode, isRegister, submitButton, hintText, agreeBox, errorText, refreshJobRef, items, itemMap, container, callback)
            }
        }
        return Unit
    }
}
