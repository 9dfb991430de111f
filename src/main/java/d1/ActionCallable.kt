/*
 * Packs many small, unrelated callbacks into one function object: the constructor stores an
 * integer selector and a payload, and invoke casts the payload to the type that branch expects,
 * then returns a computed value or Unit. A kind paired with the wrong payload type fails with
 * ClassCastException only when invoke runs, not at construction. Kinds 4 and 9 and any unlisted
 * value reach the else branch and return Unit.
 */
package d1

import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.DashPathEffect
import android.os.Build
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ProtectedSettingsActivity
import app.lorrevel.ui2.isEmptyOrEqual
import app.lorrevel.ui2.GateSettings
import app.lorrevel.ui2.PackageQuery
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.ReplySnapshot
import app.lorrevel.ui2.SortComparator
import app.lorrevel.ui2.SortComparator2 as SortKeySelector
import app.lorrevel.ui2.StreamBuffer
import java.security.KeyPair
import java.security.MessageDigest
import java.util.Base64
import app.lorrevel.ui2.DevicePolicyHelper
import device.admin.ProtectionChecker

/** Groups several small callbacks; [kind] selects which one runs on [payload]. */
class ActionCallable(
    @JvmField val kind: Int,
    @JvmField val payload: Any?
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> (payload as ArrayList<*>).iterator()
            1 -> {
                val info = (payload as ProtectionChecker).adminInfo
                // Below API level 30 getUserControlDisabledPackages does not exist, so the list is
                // empty and the result is false.
                val userControlDisabledPackages: List<String> =
                    if (Build.VERSION.SDK_INT >= 30) {
                        (info.devicePolicyManager as DevicePolicyManager)
                            .getUserControlDisabledPackages(info.adminComponent as ComponentName)
                    } else {
                        emptyList()
                    }
                userControlDisabledPackages.contains(info.packageName as String)
            }
            2 -> payload
            // True while the buffer's atomic finished flag is still unset.
            3 -> !(payload as StreamBuffer).finished.get()
            5 -> {
                val installedApplications = (payload as PackageQuery).packageManager.getInstalledApplications(512)
                // Maps each package name to its uid; if a name appeared twice, associateBy keeps
                // the later entry.
                installedApplications.associateBy({ it.packageName }, { it.uid })
            }
            6 -> {
                val context = (payload as app.lorrevel.ui2.ChildModeController).appContext
                ProtectionChecker(DevicePolicyHelper(context))
            }
            7 -> {
                val store = payload as app.lorrevel.ui2.AccountReplyStore
                val replies = store.replies
                // Counts as having replies once the store is loaded, even if the map is empty.
                val hasReplies = store.loaded || replies.isNotEmpty()
                val sorted = replies.values.sortedWith(SortComparator(0, SortKeySelector(5)))
                ReplySnapshot(hasReplies, sorted)
            }
            8 -> {
                (payload as app.lorrevel.ui2.FeedbackRepliesController).refresh()
                Unit
            }
            10 -> {
                (payload as Dialog).dismiss()
                Unit
            }
            11 -> {
                ((payload as Pair<*, *>).second as () -> Any?).invoke()
                Unit
            }
            12 -> {
                val keys = payload as app.lorrevel.ui2.AiClient
                // Reading the lazy value creates the key pair on first access; the result is the
                // public key's encoded bytes in standard Base64.
                Base64.getEncoder().encodeToString(((keys.first as Lazy<*>).value as KeyPair).public.encoded)
            }
            13 -> {
                val fingerprint = payload as app.lorrevel.ui2.PrivateBankRow
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = fingerprint.question.toJson().toString().toByteArray(Charsets.UTF_8)
                // Each byte becomes two lowercase hex digits, negative bytes included, so the
                // SHA-256 result is always 64 characters.
                digest.digest(bytes).joinToString("") { "%02x".format(it) }
            }
            14 -> {
                val activity = payload as ProtectedSettingsActivity
                // Skips leave() when the activity is already finishing or only being recreated for
                // a configuration change.
                if (!activity.isFinishing && !activity.isChangingConfigurations) {
                    activity.leave()
                }
                Unit
            }
            15 -> {
                val density = (payload as app.lorrevel.ui2.QuizCalendarView).density
                // Dash 4 and gap 14 units scaled by density; at density 2.0 that is 8 pixels
                // drawn, then 28 skipped.
                DashPathEffect(floatArrayOf(4.0f * density, 14.0f * density), 0.0f)
            }
            16 -> payload as app.lorrevel.ui2.GateSettings
            else -> {
                Unit
            }
        }
    }
}
