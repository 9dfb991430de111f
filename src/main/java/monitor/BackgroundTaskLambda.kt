/*
 * Runs one of sixteen background tasks, chosen by label, with firstArg and secondArg cast to
 * whatever that task needs, and returns the task's result as Any?. Callers build an instance with
 * a label and two arguments, then call invoke from a coroutine; only label 2 uses the passed
 * scope. Several tasks lock a shared store object with synchronized, so their checks and writes
 * stay atomic with other code that locks the same object. Usage snapshots and network calls run
 * outside those locks. The private extensions at the end name the gate-store and selection calls
 * used by labels 3 and 6.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package monitor

import android.app.job.JobParameters
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppSelectionActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.LocalBankActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.RemoteBankJob
import app.lorrevel.ui2.AccountReplyStore
import app.lorrevel.ui2.AccountStore
import app.lorrevel.ui2.AccountAction
import app.lorrevel.ui2.ParentAccountManager
import app.lorrevel.ui2.GateState
import app.lorrevel.ui2.AppManagementSelection
import gate.AppRestrictionApplier
import app.lorrevel.ui2.AuthException
import app.lorrevel.ui2.ChildApp
import app.lorrevel.ui2.ChildHomeAction
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.ChildProfile
import app.lorrevel.ui2.ImagePickerDialog
import app.lorrevel.ui2.PackageQuery
import app.lorrevel.ui2.QuotaCalculator
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.RepliesSyncTask
import app.lorrevel.ui2.ReplySnapshot
import app.lorrevel.ui2.FirstRunPhase
import app.lorrevel.ui2.UpdateManager
import app.lorrevel.ui2.UsageSnapshot
import gate.changedPackages
import app.lorrevel.ui2.openPinnedUpdateConnection as openConnection
import app.lorrevel.ui2.parseUpdateInfo as parseRelease
import java.net.URI
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import d1.ActionCallable

/**
 * Both arguments are mutable and untyped, so a label given the wrong argument types fails with
 * ClassCastException at its first cast, not earlier.
 */
class BackgroundTaskLambda(
    val label: Int,
    var firstArg: Any?,
    var secondArg: Any?,
) {
    /**
     * Label 14: sets the category chosen during first-run setup. It fails with
     * IllegalStateException unless the phase is SETUP and the gate is off, and with
     * IllegalArgumentException for any category outside the three listed.
     */
    private fun applyCategory(): Any {
        val activity = firstArg as PermissionSetupActivity
        val qg = activity.lorreVel()
        val cat = secondArg as String
        // Usage is computed before the lock is taken, so the snapshot passed to applyMode is read
        // outside the critical section.
        val usage = QuotaCalculator(activity, activity.lorreVel()).computeUsage()
        synchronized(qg) {
            // The phase check runs first, so a wrong phase reports IllegalStateException even when
            // the category is also invalid.
            check(qg.firstRunPhase == FirstRunPhase.SETUP && !qg.isEnabled())
            require(cat in listOf("earn", "play", "study"))
            // The guide's choice is its first-run mode (mask 24: rules dropped, usage restarted).
            app.lorrevel.ui2.LorreVel.applyMode(qg, cat, qg.settingsForMode(cat), usage, null, 24)
        }
        return Unit
    }

    /**
     * Labels 0 to 15 each have a branch; every other label takes the else branch and finishes a
     * RemoteBankJob.
     */
    suspend operator fun invoke(
        scope: CoroutineScope,
    ): Any? {
        when (label) {
            0 -> {
                // The state is read from the ObjectRef at call time, not at construction, so
                // whatever the caller last stored in element is the state that gets applied.
                val state = (secondArg as Ref.ObjectRef<*>).element as GateState
                return (firstArg as ChildModeController).applyGate(state)
            }
            1 -> {
                // An exception with a null message falls back to the fixed status text.
                val msg = (secondArg as Exception).message ?: "状态读取失败"
                (firstArg as ChildModeController).enterErrorState(msg)
                return Unit
            }
            2 -> {
                // androidx 内部类：生命周期已初始化时注册观察者，否则取消作用域
                val observer = secondArg as LifecycleCoroutineScopeImpl
                val owner = observer.lifecycle

                // In androidx, DESTROYED is the only state below INITIALIZED, so the observer is
                // registered unless the lifecycle is already destroyed; in that case the scope's
                // job is cancelled.
                if (owner.currentState >= Lifecycle.State.INITIALIZED) {
                    owner.addObserver(observer)
                } else {
                    // If the scope's context has no Job, nothing is cancelled.
                    val scopeJob = scope.coroutineContext[Job]
                    scopeJob?.cancel()
                }
                return Unit
            }
            3 -> {
                val activity = firstArg as AppSelectionActivity
                val usage = QuotaCalculator(activity, activity.lorreVel()).computeUsage()
                val qg = activity.lorreVel()
                val selection = secondArg as AppManagementSelection
                val monitorSelection = synchronized(qg) {
                    // Throws IllegalStateException with the message before anything is applied or
                    // saved, so a refused edit leaves device and store unchanged.
                    check(activity.isControlPaused()) { "请先关闭管控，再管理应用" }
                    val current = activity.lorreVel().appSelection()
                    val updated = current.applyChange(activity.initial, selection)
                    // The diff is taken between the stored selection and the merged edit, resolved
                    // against pendingPackages only when that set is non-empty, and it is applied
                    // to the device before the store saves.
                    val changes = changedPackages(
                        current,
                        if (!activity.pendingPackages.isEmpty()) updated.withPending(activity.pendingPackages) else updated
                    )
                    AppRestrictionApplier(activity).apply(changes)
                    activity.lorreVel().saveSelection(activity.initial, selection, activity.pendingPackages, usage)
                    // The returned diff is recomputed from what the store holds after saving,
                    // rather than reusing the changes applied above.
                    changedPackages(current, activity.lorreVel().appSelection())
                }
                val apps = activity.applicationContext as MainApplication
                // The repository cache is invalidated after the lock is released, so readers
                // rebuild from the saved selection.
                apps.repositoryProvider.value.invalidateCache()
                return monitorSelection
            }
            4 -> {
                val uri = firstArg as URI
                val updateManager = secondArg as UpdateManager
                val packageName = updateManager.context.packageName
                val installedVersion = updateManager.buildNumber
                val connection = openConnection(uri)
                connection.useCaches = false
                try {
                    val responseCode = connection.responseCode
                    // 404 means no release is published and yields null; any other status except
                    // 200 throws IllegalStateException.
                    if (responseCode == 404) {
                        return null
                    }
                    check(responseCode == 200)
                    // The buffer is one byte larger than the 8192-byte limit so an oversized body
                    // can be detected. A 8192-byte body reads to EOF and passes the check below. A
                    // 9000-byte body stops the loop at 8193 bytes and fails the check.
                    val buffer = ByteArray(8193)
                    var length = 0
                    connection.inputStream.use { input ->
                        while (length < 8193) {
                            val read = input.read(buffer, length, 8193 - length)
                            if (read < 0) break
                            length += read
                        }
                    }
                    check(length < 8193)
                    val json = JSONObject(buffer.decodeToString(0, length))
                    // The manifest must name this app's own package, otherwise
                    // IllegalStateException.
                    check(json.getString("packageName") == packageName)
                    return parseRelease(json, uri, installedVersion)
                } finally {
                    // The finally block disconnects on the 404 return and on every thrown
                    // exception too.
                    connection.disconnect()
                }
            }
            5 -> {
                val imagePickerDialog = secondArg as ImagePickerDialog
                // Lists content URIs of JPEG and PNG images, newest first. Any exception, such as
                // a refused query, yields an empty list, and so does a null cursor.
                return runCatching {
                    val contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val uris = ArrayList<Uri>()
                    val proj = arrayOf(MediaStore.Images.Media._ID)
                    val cursor = imagePickerDialog.context.contentResolver.query(
                        contentUri,
                        proj,
                        "mime_type IN (?, ?)",
                        arrayOf("image/jpeg", "image/png"),
                        "date_added DESC"
                    )
                    cursor?.use {
                        val idCol = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                        while (it.moveToNext()) {
                            // Each URI is the collection URI with the row's _ID appended.
                            uris.add(ContentUris.withAppendedId(contentUri, it.getLong(idCol)))
                        }
                    }
                    uris
                }.getOrDefault(ArrayList<Uri>())
            }
            6 -> {
                val fragment = secondArg as ChildHomeActivity

                // If computing usage throws, the snapshot falls back to the store's carried time
                // and quota floor.
                val usage = runCatching {
                    QuotaCalculator(fragment, fragment.lorreVel()).computeUsage()
                }.getOrElse {
                    UsageSnapshot(fragment.lorreVel().roundLimit(), fragment.lorreVel().remaining())
                }
                return fragment.getSessionState2().applyRestriction(usage, ChildHomeAction(fragment, 14))
            }
            7 -> {
                val activity = firstArg as ChildHomeActivity
                return PackageQuery(activity).getLaunchIntent((secondArg as ChildApp).pkg)
            }
            8 -> {
                val fragment = firstArg as ChildHomeActivity
                val store = (fragment.applicationContext as MainApplication).receiverProvider.value
                val profile = secondArg as ChildProfile
                // The profile task runs with a fresh session from the receiver store, and its
                // result is cast back to ChildProfile.
                return store.withFreshSession(app.quiz.tasks.QuizTaskLambda(5, store, profile)) as ChildProfile
            }
            9 -> {
                val cm = firstArg as ChildModeController
                // The cache is cleared under the controller's lock, before the permission check,
                // so later reads rebuild it.
                synchronized(cm) {
                    cm.invalidateCache()
                }
                if (cm.isGranted()) {
                    val outcome = runCatching {
                        val graph = LorreVelHelper.sharedInstance.buildStatus(cm.appContext)
                        // applyGate returning false becomes an exception carrying statusMessage.
                        // That exception, or any other thrown while building status, reaches
                        // enterErrorState, with a fixed text when the message is null.
                        check(cm.applyGate(graph)) { cm.statusMessage }
                    }
                    val err = outcome.exceptionOrNull()
                    if (err != null) {
                        cm.enterErrorState(err.message ?: "应用启动失败")
                    }
                }
                return Unit
            }
            10 -> {
                val store = firstArg as app.lorrevel.ui2.ParentAccountManager
                val feedback = secondArg as JSONObject
                val resp = try {
                    // Feedback is first sent with the session token; an AuthException retries the
                    // same post with a null token.
                    store.withFreshSession { session ->
                        app.lorrevel.ui2.ParentAccountManager.postToApi(8, "feedback", session.token, feedback, store)
                    } as JSONObject
                } catch (_: AuthException) {
                    app.lorrevel.ui2.ParentAccountManager.postToApi(12, "feedback", null, feedback, store)
                }
                // optBoolean gives false for a missing key, so a response with neither flag set
                // counts as a failure.
                if (!resp.optBoolean("sent") && !resp.optBoolean("received")) {
                    throw IllegalStateException("发送失败，请稍后重试")
                }
                return Unit
            }
            11 -> {
                val store = firstArg as AccountReplyStore
                val myStore = store.store
                val replyCursor = synchronized(myStore) {
                    // The reply store must still be the account's cached one; if the account has
                    // changed, the call fails with AuthException(0). The cursor is read under the
                    // same lock.
                    if (myStore.cachedAccount !== store) throw AuthException(0)
                    store.cursor
                }
                val task = secondArg as app.lorrevel.ui2.FeedbackRepliesController

                // The inbox request runs outside any lock; its result is merged under the store's
                // own runLocked.
                val snapshot = task.accountManager.requestInbox(store, "syncReplies", length = replyCursor)

                store.runLocked(RepliesSyncTask(store, replyCursor, snapshot, store.store))

                // getBoolean throws JSONException when hasMore is absent. That happens after the
                // merge has already run.
                val hasMore = snapshot.getBoolean("hasMore")
                val replySnapshot = store.runLocked(d1.ActionCallable(7, store)) as ReplySnapshot
                return Pair(hasMore, replySnapshot)
            }
            12 -> {
                val store = firstArg as AccountReplyStore
                val feedbackId = secondArg as String
                val myStore = store.store
                synchronized(myStore) {
                    if (myStore.cachedAccount !== store) throw AuthException(0)
                    val reply = store.replies[feedbackId]
                    // Saves only when the reply exists, is unread, and was not already pending;
                    // Set.add returns false for a duplicate id, so repeated calls do not save
                    // again.
                    if (reply != null && reply.readAt == null && store.pending.add(feedbackId)) {
                        store.save()
                    }
                }
                return Unit
            }
            13 -> {
                val activity = firstArg as LocalBankActivity
                // Copies the bundled template to the chosen URI. A null output stream throws
                // IllegalStateException, both streams are closed by use, and the byte count from
                // copyTo is returned.
                val input = activity.assets.open("templates/LorreVel-question-template.xlsx")
                val uri = secondArg as Uri
                return input.use { src ->
                    val stream = checkNotNull(activity.contentResolver.openOutputStream(uri))
                    stream.use { dst ->
                        src.copyTo(dst)
                    }
                }
            }
            14 -> {
                return applyCategory()
            }
            15 -> {
                val account = secondArg as ParentAccountManager
                // Failures come back inside the Result instead of propagating to the caller.
                return runCatching {
                    account.withFreshSession(AccountAction(account, 1))
                    Unit
                }
            }
            else -> {
                val job = firstArg as RemoteBankJob
                val params = secondArg as JobParameters
                // Passing false tells JobScheduler not to reschedule this job.
                job.jobFinished(params, false)
                return Unit
            }
        }
    }
}

/*
 * Kind 6's fallback when usage cannot be read: the snapshot the gate store keeps (the time carried
 * into this round and the stored usage floor), as QuotaCalculator.computeUsage falls back to.
 */

private fun app.lorrevel.ui2.LorreVel.roundLimit(): Long = getCarriedMillis()

private fun app.lorrevel.ui2.LorreVel.remaining(): Long = getQuotaFloor()

/*
 * Kind 3 (saving the managed-app selection) under the names it uses: the screen's gate store and
 * initial selection, and the steps LorreVel.applyPackageSelection takes (the stored selection
 * merged with the edit, then resolved against the installed packages, then saved).
 */

private fun AppSelectionActivity.lorreVel(): app.lorrevel.ui2.LorreVel = getSessionState()

private val AppSelectionActivity.initial: AppManagementSelection get() = initialState

/** Apps may be managed only while control is fully off: the screen's own open check (Entitlements.canManageApps). */
private fun AppSelectionActivity.isControlPaused(): Boolean = canManageApps()

private fun app.lorrevel.ui2.LorreVel.appSelection(): AppManagementSelection = currentSelection()

private fun AppManagementSelection.applyChange(initial: AppManagementSelection, draft: AppManagementSelection): AppManagementSelection =
    merge(initial, draft)

private fun AppManagementSelection.withPending(available: Set<String>): AppManagementSelection = resolve(available)

/**
 * Label 3 calls this under the gate store's lock and passes pendingPackages even when that set is
 * empty, whereas the diff step resolves only a non-empty set.
 */
private fun app.lorrevel.ui2.LorreVel.saveSelection(
    initial: AppManagementSelection,
    draft: AppManagementSelection,
    available: Set<String>,
    usage: UsageSnapshot,
) = applyPackageSelection(initial, draft, available, usage)
