/*
 * Runs a supplied suspend action for a parent-account screen and, however it ends, clears the
 * shared busy flag and rebuilds the form through AppUtils.refreshFormState, but only while the
 * container view is still attached. Ordinary failures become a user-facing status message and are
 * swallowed. Cancellation and other throwables are rethrown after the same cleanup. Because the
 * class is itself a suspend function of CoroutineScope, it can be handed straight to a coroutine
 * builder.
 */
package app.lorrevel.ui2

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.valranix.AppUtils
import kotlin.jvm.internal.Ref
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

class AccountLoadErrorHandler(
    private val transform: suspend () -> Any?,
    private val container: LinearLayout,
    private val statusText: TextView,
    private val appContext: GateActivityBase,
    private val busyFlag: Ref.BooleanRef,
    private val panel: LinearLayout,
    private val tokenRef: Ref.ObjectRef<AuthMode>,
    private val formPanel: LinearLayout,
    private val submitButton: Button,
    private val loadingFlag: Ref.BooleanRef,
    private val accountInput: EditText,
    private val sessionRef: Ref.ObjectRef<Any?>,
    private val passwordInput: EditText,
    private val codeInput: EditText?,
    private val confirmInput: EditText,
    private val accountText: String,
    private val enabled: Boolean,
    private val confirmButton: Button,
    private val hintView: TextView,
    private val rememberBox: CheckBox?,
    private val api: ParentAccountManager,
    private val errorView: TextView,
    private val sessionHolder: Ref.ObjectRef<Job?>,
    private val items: List<EditText>,
    private val settings: LinkedHashMap<AuthMode, TextView>
) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegates to load; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        try {
            transform()
        } catch (e: CancellationException) {
            busyFlag.element = false
            if (container.isAttachedToWindow()) {
                finishLoad()
            }
            throw e
        } catch (e2: Exception) {
            if (container.isAttachedToWindow()) {
                // Branch order matters: SocketTimeoutException is an IOException, so a timeout
                // while offline gets the offline message. Only IllegalStateException may show its
                // own message text, and it falls back to the generic text when that message is
                // null.
                val str: String = if (e2 is IOException && !NetworkMonitor.get(appContext).isOnline()) {
                    "手机没连上网。请连接能上网的 Wi-Fi，或打开移动数据。 连上后可以重试。"
                } else if (e2 is SocketTimeoutException) {
                    "账号服务暂未响应，请稍后再试。"
                } else if (e2 is IOException) {
                    "暂时连不上家长账号服务，请稍后再试。"
                } else if (e2 !is IllegalStateException) {
                    "这次操作没有完成，请稍后再试。"
                } else {
                    e2.message ?: "这次操作没有完成，请稍后再试。"
                }
                statusText.setText(str)
            }
            // The flag is cleared before the rebuild so refreshFormState sees the form as no
            // longer busy; it is cleared even when the view is detached.
            busyFlag.element = false
            if (container.isAttachedToWindow()) {
                finishLoad()
            }
            return
        } catch (e3: Throwable) {
            busyFlag.element = false
            if (container.isAttachedToWindow()) {
                finishLoad()
            }
            throw e3
        }
        busyFlag.element = false
        if (container.isAttachedToWindow()) {
            finishLoad()
        }
    }

    private fun finishLoad() {
        AppUtils.refreshFormState(panel, tokenRef, formPanel, submitButton, busyFlag, loadingFlag, accountInput, sessionRef, passwordInput, codeInput, confirmInput, accountText, enabled, confirmButton, hintView, rememberBox, api, errorView, sessionHolder, items, settings)
    }
}
