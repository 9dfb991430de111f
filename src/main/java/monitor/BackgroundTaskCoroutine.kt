/*
 * Runs one of several small suspendable jobs picked by label, casting target to the type that job
 * needs. Label 0 polls a readiness check every 16 ms until it returns true for the target string.
 * Label 1 closes a channel, and label 3 runs a stats job on the IO dispatcher. Label 4 runs a
 * Runnable, label 5 polls a WebView's script value, and any other label completes a session
 * signal.
 */
package monitor

import android.webkit.WebView
import app.velbetra.android.lorrevel.LocalBankActivity
import app.velbetra.android.lorrevel.ParentStatsActivity
import core.ContinuationCallback
import app.lorrevel.ui2.ParentStatsJob
import core.QuizRegistry
import core.SessionController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

class BackgroundTaskCoroutine
    (
    @JvmField val label: Int,
    @JvmField val target: Any,
) {
    suspend fun invoke(): Any = when (label) {
        0 -> {
            while (true)
            {
                // A null readyCheck counts as not ready, so the loop keeps polling until one is
                // set and returns true.
                if (QuizRegistry.readyCheck?.invoke(target as String) == true)
                    break

                delay(16)
            }

            true
        }

        1 -> {
            (target as kotlinx.coroutines.channels.Channel<*>).close()
            Unit
        }


        3 -> {
            val activity = target as ParentStatsActivity
            val outcome = withContext(Dispatchers.IO,
                ParentStatsJob(activity, null, 1) as suspend CoroutineScope.() -> Any?
            ) as c1.e_2<*>

            // A non-null result from this check leads to the fixed failure message on the
            // activity.
            if (c1.e_2.a(outcome.a) != null) {
                activity.showMessage("保存失败，请稍后重试")
            }
            Unit
        }

        4 -> {
            (target as Runnable).run()
            Unit
        }

        5 -> {
            val w = target as WebView
            delay(100)
            var raw: Any?

            // Wait until the page has published its rendered value
            while (true) {
                // The callback resumes this suspended coroutine with the script's JSON-encoded
                // result.
                val json = suspendCancellableCoroutine<String> { continuation ->
                    w.evaluateJavascript("window.rendered ?? null", ContinuationCallback(continuation))
                }
                val node = JSONTokener(json).nextValue()
                // A missing or null window.rendered comes back as JSON null and is retried every
                // 100 ms; a result of "abc" with quotes parses to the String abc and ends the
                // loop.
                if (node == JSONObject.NULL) {
                    delay(100)
                    continue
                }

                raw = node
                break
            }

            // Any non-string value, such as a number or object, is rejected rather than returned.
            if (raw !is String) {
                throw IllegalArgumentException("公开题配图无法读取")
            }
            raw
        }

        else -> {
            (target as SessionController).signal.complete(Unit)
            Unit
        }
    }
}
