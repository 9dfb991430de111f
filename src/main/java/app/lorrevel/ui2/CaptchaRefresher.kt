/*
 * Loads a fresh captcha picture on the IO dispatcher, stores it in the shared captcha ref and
 * shows it, or shows an error message in its place if loading fails. After either outcome, the
 * busy flag is cleared and the login form is rebuilt. That happens only while this coroutine is
 * still the job recorded in requestRef and the root layout is attached, so a superseded refresh
 * cannot reset a form that a newer request owns. Cancellation and non-Exception throwables are
 * rethrown after that cleanup.
 */
package app.lorrevel.ui2

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.valranix.AppUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class CaptchaRefresher(
    private val captchaRef: Ref.ObjectRef<Any?>,
    private val captchaImage: ImageView,
    private val captchaMessage: TextView,
    private val appContext: GateActivityBase,
    private val requestRef: Ref.ObjectRef<Job?>,
    private val rootLayout: LinearLayout,
    private val busyFlag: Ref.BooleanRef,
    private val api: ParentAccountManager,
    private val repository: ManagementAction,
    private val dispatcher: AuthMode,
    private val formLayout: LinearLayout,
    private val sessionRef: Ref.ObjectRef<AuthMode>,
    private val buttonRow: LinearLayout,
    private val submitButton: Button,
    private val loadingFlag: Ref.BooleanRef,
    private val codeInput: EditText,
    private val accountInput: EditText,
    private val passwordInput: EditText?,
    private val confirmInput: EditText,
    private val accountText: String,
    private val rememberEnabled: Boolean,
    private val refreshButton: Button,
    private val hintView: TextView,
    private val rememberBox: CheckBox?,
    private val errorView: TextView,
    private val tokenRef: Ref.ObjectRef<Job?>,
    private val items: List<EditText>,
    private val settings: LinkedHashMap<AuthMode, TextView>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Passes the coroutine's own scope on so isCurrent can compare its Job with requestRef.
     */
    override suspend fun invoke(scope: CoroutineScope) = refresh(scope)

    suspend fun refresh(scope: CoroutineScope) {
        try {
            // The result is cast to AccountPicture; any other result type throws
            // ClassCastException, which the Exception branch turns into the default message.
            val holder = withContext(Dispatchers.IO, SuspendTask(api, repository, dispatcher, null, 1) as suspend CoroutineScope.() -> Any?) as AccountPicture
            captchaRef.element = holder
            captchaImage.setImageBitmap(holder.image)
            captchaMessage.setText("")
        } catch (e: CancellationException) {
            if (isCurrent(scope)) {
                finishRefresh()
            }
            throw e
        } catch (e2: Exception) {
            // The error text is written even when this request is no longer current, unlike the
            // form reset below.
            captchaMessage.setText(errorText(e2))
            if (isCurrent(scope)) {
                finishRefresh()
            }
            return
        } catch (e3: Throwable) {
            if (isCurrent(scope)) {
                finishRefresh()
            }
            throw e3
        }
        if (isCurrent(scope)) {
            finishRefresh()
        }
    }

    // Only the latest request may reset the form, and only while the view is still shown.
    private fun isCurrent(scope: CoroutineScope): Boolean {
        return requestRef.element == scope.coroutineContext[Job] && rootLayout.isAttachedToWindow()
    }

    /**
     * The busy flag is cleared before refreshFormState so the rebuilt form sees it off. When this
     * request is not current, the flag is left unchanged.
     */
    private fun finishRefresh() {
        busyFlag.element = false
        AppUtils.refreshFormState(formLayout, sessionRef, buttonRow, submitButton, loadingFlag, busyFlag, codeInput, captchaRef, accountInput, passwordInput, confirmInput, accountText, rememberEnabled, refreshButton, hintView, rememberBox, api, errorView, tokenRef, items, settings)
    }

    /**
     * Example: an IllegalStateException with a blank message, or an IOException while the device
     * is online, both fall through to the generic retry prompt. An IOException while offline asks
     * the user to reconnect and press the refresh button.
     */
    private fun errorText(error: Exception): String {
        if (error is IOException && !NetworkMonitor.get(appContext).isOnline()) {
            return "手机没连上网。连上后点「换一张」。"
        }
        val text = error.message
        if (error is IllegalStateException && text != null && text.isNotBlank()) {
            return text
        }
        return "图形验证码加载失败，请点「换一张」。"
    }
}
