/*
 * Handles the save button of a management-password dialog. It validates the entered PIN, then
 * either sets it (during setup) or verifies it, under the session lock. On success it returns the
 * session's authRevision, hands it to the account provider and to onSaved, then closes the dialog.
 * Any validation or session error is shown in errorView, focus moves back and the container
 * shakes.
 */
package app.lorrevel.ui2

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.velbetra.android.MainApplication
import kotlin.jvm.internal.Ref

class PasswordSaveClickListener(
    @JvmField public val `passwordField`: EditText,
    @JvmField public val `isSetup`: Boolean,
    @JvmField public val `confirmField`: EditText?,
    @JvmField public val `owner`: GateActivityBase,
    @JvmField public val `errorView`: TextView,
    @JvmField public val `container`: LinearLayout,
    @JvmField public val `isChild`: Boolean,
    @JvmField public val `onSaved`: (Long) -> Unit,
    @JvmField public val `dismissedFlag`: Ref.BooleanRef,
    @JvmField public val `dialog`: Dialog,
    @JvmField public val `onFinished`: () -> Unit,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val pin = passwordField.text.toString()
        // Accepted lengths are 6 to 64 inclusive. A 5-character PIN is rejected, 64 characters
        // pass and 65 are rejected, as is an all-whitespace PIN.
        if (pin.length < 6 || pin.length >= 65 || pin.isBlank()) {
            errorView.text = "请输入 6–64 位管理密码"
            errorView.visibility = View.VISIBLE
            passwordField.requestFocus()
            owner.shake(container)
            return
        }
        // Only setup requires the PIN to match the confirmation field.
        if (isSetup && pin != confirmField?.text.toString()) {
            val confirm = confirmField!!
            errorView.text = "两次密码不一致"
            errorView.visibility = View.VISIBLE
            confirm.requestFocus()
            owner.shake(container)
            return
        }
        val result = kotlin.runCatching {
            // The check and the write share the session lock, so no other save can set a PIN
            // between hasPin() and setPin().
            synchronized(owner.session) {
                if (isSetup) {
                    if (isChild) {
                        // In child mode, setup needs a current parent authorization for this
                        // authRevision. Otherwise, setup is refused when a PIN already exists.
                        if (!ParentAuthGate.isAuthorized(owner.session.authRevision)) {
                            throw IllegalStateException("请重新进入家长设置后修改密码")
                        }
                    } else {
                        if (owner.session.hasPin()) {
                            throw IllegalStateException("已设置密码，请返回后重新进入")
                        }
                    }
                    owner.session.setPin(pin)
                } else {
                    // In verify mode a wrong PIN throws with the session's own error message,
                    // which is shown below.
                    val matches = owner.session.verifyPin(pin)
                    val state = owner.session
                    if (!matches) {
                        throw IllegalArgumentException(state.pinErrorMessage().toString())
                    }
                }
                // The lock block yields authRevision as read after setPin or verifyPin.
                owner.session.authRevision
            }
        }
        if (result.isSuccess) {
            val longValue = result.getOrThrow()
            // A failure to adopt the owner is ignored, and saving still completes.
            runCatching {
                (owner.applicationContext as MainApplication)
                    .receiverProvider.value
                    .adoptCurrentOwner(longValue)
            }
            onSaved(longValue)
            // The shared flag records that the dialog closed through a successful save before
            // dismiss() runs.
            dismissedFlag.element = true
            dialog.dismiss()
            onFinished()
        }
        val error = result.exceptionOrNull()
        // Any exception from the lock block lands here. A null message leaves the error text
        // empty.
        if (error != null) {
            errorView.text = error.message.orEmpty()
            errorView.visibility = View.VISIBLE
            passwordField.requestFocus()
            owner.shake(container)
        }
    }
}
