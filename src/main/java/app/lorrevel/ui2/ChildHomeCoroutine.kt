package app.lorrevel.ui2

import android.app.AlertDialog
import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import app.velbetra.android.lorrevel.ChildHomeActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The child home's coroutine bodies, picked by [kind]:
 * - 3: runs the app-launch body in [second] and frees the launch flag afterwards, so the next tap
 *   can open an app again;
 * - 4: saves the child's profile [fourth] to the parent account, then closes the dialog;
 * - 5: fills in the AI rows of the "start control" dialog once their check is done;
 * - 6: opens the app [second] through the child-mode controller.
 */
class ChildHomeCoroutine(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) :
        this(first, second, null, null, completion, kind)

    suspend operator fun invoke() = withContext(Dispatchers.Main.immediate) { invoke(this) }

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            3 -> {
                val activity = first as ChildHomeActivity
                try {
                    (second as ChildHomeCoroutine).invoke(scope)
                } finally {
                    activity.actionStarted = false
                }
            }
            4 -> {
                val activity = first as ChildHomeActivity
                val dialog = second as AlertDialog
                val submit = third as android.widget.Button
                val profile = fourth as ChildProfile
                try {
                    val manager = activity.getChildSession()
                    // The family server keeps the profile with the parent account; the reply is
                    // what it stored.
                    val saved = withContext(Dispatchers.IO) {
                        manager.withFreshSession { session ->
                            val request = JSONObject().put(
                                "profile",
                                JSONObject().put("nickname", profile.nickname).put("gender", profile.gender).put("grade", profile.grade),
                            )
                            val reply = ParentAccountManager.postToApi(8, "profile", session.token, request, manager)
                            parseStudentProfile(reply.optJSONObject("profile")).also { manager.profile = it }
                        } as ChildProfile
                    }
                    activity.updateProfile(saved)
                    dialog.dismiss()
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    submit.isEnabled = true
                    activity.showMessage(e.message ?: "资料没有保存，请稍后再试")
                }
            }
            5 -> {
                val dialog = first as AlertDialog
                @Suppress("UNCHECKED_CAST")
                val statuses = second as List<FrameLayout>
                val activity = third as ChildHomeActivity
                val context = fourth as Context
                // The AI features talk to the provider over the network; without one the rows say
                // so instead of showing a tick.
                val online = withContext(Dispatchers.IO) { NetworkMonitor.get(context).hasActiveNetwork() }
                if (!dialog.isShowing) return
                for (status in statuses) {
                    status.removeAllViews()
                    if (online) {
                        status.addView(activity.createCheckIcon(), FrameLayout.LayoutParams(activity.dp(18), activity.dp(18)))
                    } else {
                        status.addView(TextView(activity).apply {
                            text = "需联网"
                            textSize = 12f
                            setTextColor(ColorPalette.systemOrange)
                        })
                    }
                }
            }
            6 -> {
                val activity = first as ChildHomeActivity
                val app = second as ChildApp
                try {
                    val intent = withContext(Dispatchers.IO) { PackageQuery(activity).getLaunchIntent(app.pkg) }
                        ?: error("这个应用暂时打不开")
                    activity.getSessionState2().launchWithFocusCheck(activity, intent, app.pkg)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    activity.showMessage(e.message ?: "这个应用暂时打不开")
                }
            }
            else -> throw IllegalArgumentException("unknown child home coroutine $kind")
        }
    }
}
