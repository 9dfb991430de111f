package core

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Resumes [continuation] with the value WebView.evaluateJavascript hands back. */
class ContinuationCallback(private val continuation: CancellableContinuation<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (continuation.isActive) {
            continuation.resume(value ?: "null")
        }
    }
}
