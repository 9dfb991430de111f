/*
 * Wraps an install confirmation dialog in a suspending function that yields whether the user chose
 * to install.
 */
package app.lorrevel.ui2

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks whether to install the verified update; resumes once the dialog is dismissed. */
fun installUpdateCoroutine(activity: GateActivityBase): suspend () -> Boolean = {
    suspendCancellableCoroutine<Boolean> { continuation ->
        val confirmed = Ref.BooleanRef()
        // A button's click listener runs before AlertDialog's automatic dismiss, so the flag is
        // already set when the dialog is dismissed.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("安装更新")
            .setMessage("安装包已校验。现在覆盖安装自律宝？")
            .setNegativeButton("取消", null)
            .setPositiveButton("安装", DismissFlagListener(confirmed))
            .show()
            .also(activity::trackDialog)
        // Any dismissal, including back press, fires this listener, so the coroutine resumes
        // whichever way the dialog closes.
        dialog.setOnDismissListener(DismissListener2(continuation, confirmed))
        continuation.invokeOnCancellation(DialogErrorHandler(dialog) as (Throwable?) -> Unit)
    }
}
