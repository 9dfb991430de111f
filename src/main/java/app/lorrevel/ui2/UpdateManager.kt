/*
 * Checks a release endpoint for a newer build, keeps the answer in preferences, and downloads,
 * verifies and passes an APK to the platform package installer. checkForUpdate and the background
 * loop (monitorInstall to scheduleUpdateCheck) fill latestRelease. installUpdate downloads through
 * downloadApk, which checks size, SHA-256 and signers, then writes the file into a
 * PackageInstaller session whose id is stored under "installerSession". onInstallResult matches
 * that id and turns the outcome into an installState value: a ConfirmIntent, a message or null.
 * The guard built from the gate store and the live-session check is asked before checks and
 * installs, and its job slot allows one download at a time.
 */
package app.lorrevel.ui2

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.edit
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppUpdateReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.NetworkMonitor
import app.lorrevel.ui2.Message as AppMessage
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import kotlin.coroutines.coroutineContext

class UpdateManager(val context: Context) {
    /**
     * When the backend is left at its default, releases are fetched from a fixed host; any other
     * base is used as given.
     */
    private val releaseUrl = ((if (BackendAddress.base() == BackendAddress.DEFAULT) "https://app.example" else BackendAddress.base()) + "/api/releases/android/latest")
        .takeUnless(String::isBlank)?.let(::URI)
    /**
     * Holds "release" (cached JSON), "installerSession", "lastSuccessfulCheck" and
     * "lastCheckedBuild".
     */
    @JvmField val preferences = context.getSharedPreferences("lorrevel-updates", Context.MODE_PRIVATE)
    /**
     * Compared with "lastCheckedBuild" in isCheckDue and passed to parseUpdateInfo, so a new build
     * forces a fresh check.
     */
    val buildNumber = 167L
    @JvmField val packageInstaller = context.packageManager.packageInstaller
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes checkForUpdate so the throttle state and the preference writes of two checks
     * never interleave.
     */
    private val checkMutex = Mutex()

    // ── 公开状态 ───────────────────────────────────────────────────────

    private val _latestRelease = MutableStateFlow<AppRelease?>(releaseUrl?.let { url ->
        runCatching {
            // Restores the cached release at startup; a parse failure yields null instead of
            // throwing, and without a release URL the value is always null.
            preferences.getString("release", null)?.let {
                parseUpdateInfo(JSONObject(it), url, buildNumber)
            }
        }.getOrNull()
    })
    val latestRelease = _latestRelease.asStateFlow()

    /** 安装状态：需要用户确认 / 消息 */
    internal val _installState = MutableStateFlow<Any?>(null)
    val installState = _installState.asStateFlow()
    /**
     * Returns the mutable flow itself, so any holder can also set or clear the install state.
     */
    val prompts get() = _installState

    /**
     * Built from two predicates: the gate store is not enabled, and an installer session is still
     * alive. Checks and installs call isAvailable() on it before doing anything.
     */
    private val mutex = ModeSwitchGuard(
        { !LorreVel.helper.getGateStore(context).isEnabled() },
        ::installationInProgress,
    )
    @JvmField val gate = mutex

    /**
     * elapsedRealtime of the last automatic check that passed its gates; null until then and kept
     * only in memory.
     */
    private var lastRetryTime: Long? = null

    private fun installationInProgress(): Boolean = getInstallerSessionId() != null

    // ── 安装结果回调 ────────────────────────────────────────────────────

    fun onInstallResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val packageInstaller = packageInstaller
        if (requestCode < 0) return
        // Results for any session other than the stored one are ignored.
        if (preferences.getInt("installerSession", -1) != requestCode) {
            return
        }

        when {
            // The installer needs the user to confirm; the session stays stored so the next result
            // can still be matched.
            resultCode == Activity.RESULT_OK && data != null -> {
                _installState.value = ConfirmIntent(data)
            }

            else -> {
                // 清理残留会话；会话仍存在时等待下一次回调
                if (resultCode == Activity.RESULT_OK) {
                    runCatching { packageInstaller.abandonSession(requestCode) }
                    if (packageInstaller.getSessionInfo(requestCode) != null) {
                        return
                    }
                }

                // Reached only when the result is not RESULT_OK or the abandoned session has
                // disappeared.
                preferences.edit { remove("installerSession") }

                // resultCode 为 PackageInstaller 状态码
                _installState.value = when (resultCode) {
                    PackageInstaller.STATUS_SUCCESS -> null
                    PackageInstaller.STATUS_FAILURE_ABORTED -> AppMessage("已取消安装")
                    else -> AppMessage("安装未完成，请在「检查更新」重试")
                }
            }
        }
    }

    fun getInstallerSessionId(): Int? {
        val sessionId = preferences.getInt("installerSession", -1)
        if (sessionId < 0) return null
        // 查询失败时视为会话仍存在
        return if (runCatching { packageInstaller.getSessionInfo(sessionId) != null }.getOrDefault(true)) {
            sessionId
        } else {
            null
        }
    }

    /**
     * Automatic checks that are skipped return the cached release unchanged.
     */
    suspend fun checkForUpdate(userInitiated: Boolean): AppRelease? = checkMutex.withLock {
        val url = releaseUrl ?: return null

        // 非手动检查时节流，并要求网络可用（本机地址除外）
        if (!userInitiated) {
            val now = SystemClock.elapsedRealtime()
            val last = lastRetryTime
            // Example: last attempt at 100_000 ms and now 110_000 gives 10_000 < 15_000, so the
            // check is skipped; at 115_000 it runs.
            val throttled = last != null && now - last < 15_000
            if (!isCheckDue() || !mutex.isAvailable() || throttled) return latestRelease.value

            val isLocal = url.host in setOf("localhost", "127.0.0.1", "[::1]")
            if (!isLocal && !NetworkMonitor.get(context).hasActiveNetwork()) return latestRelease.value

            // Set only after every gate passes, so skipped calls do not extend the 15-second
            // window.
            lastRetryTime = now
        }

        // Automatic checks have already returned when the guard is unavailable, so only manual
        // checks reach this and throw IllegalStateException.
        check(mutex.isAvailable()) { "请先完全关闭管控，再更新自律宝" }

        // A failed fetch throws before preferences are touched, so "lastSuccessfulCheck" moves
        // only on success.
        val info = withContext(Dispatchers.IO) { fetchRelease(url) }
        preferences.edit {
            putLong("lastSuccessfulCheck", System.currentTimeMillis())
            putLong("lastCheckedBuild", buildNumber)
            // A null result deletes the cached release, so an endpoint with nothing to offer
            // clears any stale one.
            if (info != null) putString("release", info.toJson().toString()) else remove("release")
        }
        _latestRelease.value = info
        info
    }

    private fun fetchRelease(url: URI): AppRelease? {
        val connection = url.toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            // 204 means no release. Error statuses make inputStream throw, and that exception
            // leaves checkForUpdate.
            if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT) return null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return parseUpdateInfo(JSONObject(body), url, buildNumber)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Hands the home hub's update badge to the activity and shows it while the cached release is
     * newer than this build; later releases reach it through QuizHomeActivity.renderUpdate.
     */
    fun bindUpdateBadge(activity: app.velbetra.android.lorrevel.QuizHomeActivity, badge: android.widget.TextView) {
        activity.updateBadge = badge
        activity.renderUpdate(latestRelease.value)
    }

    @Synchronized
    fun scheduleUpdateCheck() {
        releaseUrl ?: return
        // Synchronized with the active-job test, so repeated calls never launch two checks at
        // once.
        if (monitorJob?.isActive == true || !isCheckDue()) return
        if (!mutex.isAvailable()) return
        // runCatching swallows every failure of the background check.
        monitorJob = scope.launch { runCatching { checkForUpdate(false) } }
    }

    private var monitorJob: Job? = null

    /**
     * Control has just been turned fully off, which the update gate waits for: the update check
     * runs now in the background, failures ignored.
     */
    fun release() {
        scope.launch { SessionReleaseCoroutine(this@UpdateManager).release() }
    }

    // ── 下载 + 安装 ─────────────────────────────────────────────────────

    suspend fun installUpdate(
        info: AppRelease,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        isForeground: () -> Boolean,
        awaitConfirmation: suspend () -> Boolean,
    ) {
        // This job is claimed in the guard and later passed to applyUpdate and clearJob.
        val currentJob = coroutineContext.job

        // Checking and claiming the job slot under one lock means two concurrent callers cannot
        // both start a download.
        synchronized(mutex) {
            check(mutex.isAvailable()) {
                if (installationInProgress())
                    "自律宝正在安装更新。请先在手机上完成或取消安装。"
                else "请先完全关闭管控，再更新自律宝"
            }
            check(mutex.job == null) { "正在下载更新" }
            mutex.job = currentJob
        }

        var sessionId: Int? = null
        var committed = false
        try {
            // The caller's job is passed in so cancelling the caller stops the download loop.
            val downloadFile = withContext(Dispatchers.IO) { downloadApk(info, onProgress, currentJob) }
            check(isForeground()) { "返回「检查更新」继续安装" }

            if (DevicePolicyHelper(context).isDeviceOwner) {
                // A declined confirmation returns without installing; the finally block still
                // releases the job slot.
                if (!awaitConfirmation()) return
            }

            // Checked again because awaitConfirmation can suspend for a long time.
            check(isForeground()) { "返回「检查更新」继续安装" }
            mutex.applyUpdate(currentJob) {
                val id = packageInstaller.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                )
                sessionId = id
                // Persisted before writing, so getInstallerSessionId and onInstallResult can
                // recognize the session even if this coroutine fails later.
                preferences.edit { putInt("installerSession", id) }
                packageInstaller.openSession(id).use { session ->
                    session.openWrite("update.apk", 0, downloadFile.length()).use { output ->
                        downloadFile.inputStream().use { it.copyTo(output) }
                        session.fsync(output)
                    }
                    // The outcome arrives later as the broadcast built by createStatusIntent for
                    // this id.
                    session.commit(createStatusIntent(id).intentSender)
                }
                committed = true
            }
        } finally {
            // 未提交安装时放弃残留会话
            if (!committed) {
                sessionId?.let { id ->
                    withContext(NonCancellable + Dispatchers.IO) {
                        runCatching { packageInstaller.abandonSession(id) }
                    }
                }
            }
            mutex.clearJob(currentJob)
        }
    }

    // ── 下载 APK ───────────────────────────────────────────────────────

    private fun downloadApk(
        info: AppRelease,
        onProgress: (downloaded: Long, total: Long) -> Unit,
        job: Job,
    ): File {
        // Fixed cache path, so each download overwrites the previous file.
        val file = File(context.cacheDir, "update.apk")
        val connection = info.downloadUrl.toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            // -1 when the server sends no length; onProgress then receives total -1.
            val total = connection.contentLengthLong
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var downloaded = 0L
                    while (true) {
                        // Throws CancellationException once the installing coroutine is cancelled,
                        // ending the loop between chunks.
                        job.ensureActive()
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead
                        onProgress(downloaded, total)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        // The size and SHA-256 the release names must match, or nothing is installed.
        val digest = file.inputStream().use { java.security.DigestInputStream(it, java.security.MessageDigest.getInstance("SHA-256")).apply { readBytes() }.messageDigest.digest() }
        // "%02x" gives lowercase hex, for example byte 0xAB becomes "ab", so info.sha256 matches
        // only as 64 lowercase hex characters.
        if (file.length() != info.size || digest.joinToString("") { "%02x".format(it) } != info.sha256) {
            file.delete()
            throw IllegalStateException("更新包校验失败，已停止安装")
        }
        // Runs only after size and hash pass; a mismatch deletes the file as well.
        if (!hasMatchingSigners(file)) {
            file.delete()
            throw IllegalStateException("更新包签名与当前应用不一致，已停止安装")
        }
        return file
    }

    private fun hasMatchingSigners(file: File): Boolean {
        val packageManager = context.packageManager
        // GET_SIGNING_CERTIFICATES exists from API 28; older releases use the deprecated
        // GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
        // An archive of another package is rejected even if its signers match.
        if (archive.packageName != context.packageName) return false
        val expected = getSigners(packageManager.getPackageInfo(context.packageName, flags))
        // Sets must be equal, so every signer must match exactly; an empty installed set always
        // fails.
        return expected.isNotEmpty() && getSigners(archive) == expected
    }

    /**
     * Due when never checked, when the build changed since the last check, when the wall clock
     * went backwards, or after 24 hours.
     */
    private fun isCheckDue(): Boolean {
        val lastCheck = preferences.getLong("lastSuccessfulCheck", 0)
        if (lastCheck <= 0 || preferences.getLong("lastCheckedBuild", -1) != buildNumber) return true
        val now = System.currentTimeMillis()
        // Example: last check at 1_000_000 and now 80_000_000 gives 79_000_000 < 86_400_000, so
        // not due yet.
        return now < lastCheck || now - lastCheck >= 86_400_000
    }

    fun createStatusIntent(sessionId: Int): PendingIntent {
        // Request code and data URI both carry the session id, so each session gets its own
        // PendingIntent instead of reusing an earlier one.
        return PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(context, AppUpdateReceiver::class.java)
                .setAction("app.velbetra.android.UPDATE_INSTALL_STATUS")
                .setData(Uri.parse("lorrevel-update://session/$sessionId")),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
            else 0
        )
    }

    // ── 后台自动检查循环 ────────────────────────────────────────────────

    suspend fun monitorInstall() {
        // Loops until the caller's coroutine is cancelled, which delay observes; the per-check
        // gates live in scheduleUpdateCheck.
        releaseUrl ?: return
        while (true) {
            scheduleUpdateCheck()
            delay(15_000)
        }
    }

    /** The "cancel install" button: abandons the installer session, reporting through [status] when that fails. */
    fun cancelInstall(activity: GateActivityBase, status: feedback.StatusMessenger) =
        DialogClickHandler2({ message: Any? -> status.show(message as String) }, this, activity).onClick(null, 0)

    /** The "download and install" button: checks the gate and the install permission, then downloads [release]. */
    fun downloadAndInstall(activity: GateActivityBase, release: AppRelease, status: feedback.StatusMessenger) =
        UpdateInstallClickListener(activity, this, release) { message: Any? -> status.show(message as String) }.onClick(null, 0)

    companion object {
        @JvmStatic
        fun getSigners(info: PackageInfo): Set<Signature> {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners?.toSet()
            } else {
                @Suppress("DEPRECATION")
                info.signatures?.toSet()
            } ?: emptySet()
        }
    }
}
