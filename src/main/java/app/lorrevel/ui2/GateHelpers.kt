/*
 * Collects the top-level helpers behind the gate screens. Some parse and check JSON for settings,
 * app selections, update metadata and profiles. Some keep the mistake records and the review
 * queue, which live in one state object under "mistakes" and "reviewQueue". Others build the
 * status text and progress for the clock, and the rows of the permission page from system checks
 * and the controller's device-admin state. The mistake helpers must all be given that same state
 * object, because they read and write its "mistakes" and "reviewQueue" entries. Private aliases
 * and extensions near the end give other classes' members the names these helpers call them by.
 */
@file:JvmName("GateHelpers")

package app.lorrevel.ui2

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Path
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import app.velbetra.android.MainApplication
import cn.zilvbaoapp.android.R
import feedback.StatusMessenger
import app.lorrevel.ui2.AnswerImageDialog as ImagePreviewDialog
import app.lorrevel.ui2.AppManagementSelection as AppSelection
import app.lorrevel.ui2.Attempt as MistakeEntry
import app.lorrevel.ui2.AttemptGroup as MistakeGroup
import app.lorrevel.ui2.ChildEnergy as OverlaySnapshot
import app.lorrevel.ui2.ChildPlan as AppPartition
import app.lorrevel.ui2.EnergyProgress as ProgressRange
import app.lorrevel.ui2.UnsupportedImageModelException as ImageUnreadableException
import app.lorrevel.ui2.AnswerStateException as OfflineException
import lifecycle.ProcessLifecycleHolder
import device.admin.ProtectionChecker
import device.admin.ProtectionSnapshot
import org.json.JSONArray
import org.json.JSONObject
import permissions.PermissionChecks
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.text.Normalizer
import java.time.LocalDate
import java.util.Collections
import java.util.concurrent.CancellationException

/** Accepts only an https download on the endpoint's host and port, with bounded name, size and digest. */
internal fun parseUpdateInfo(obj: JSONObject, endpoint: URI, currentVersion: Long): AppRelease? {
    // getLong throws when versionCode is missing or not numeric. Only a strictly newer build goes
    // on: with currentVersion 120, a remote versionCode of 120 returns null.
    val remoteVersionCode = obj.getLong("versionCode")
    if (remoteVersionCode <= currentVersion) return null
    // A relative downloadUrl such as "/files/app.apk" resolves onto the endpoint's scheme, host
    // and port. An absolute URL keeps its own host, which the next check then has to accept.
    val download = endpoint.resolve(obj.getString("downloadUrl"))
    val versionName = obj.getString("versionName")
    val size = obj.getLong("size")
    val digest = obj.getString("sha256")
    require(
        download.scheme == "https" && download.host.equals(endpoint.host, ignoreCase = true) &&
            (if (download.port == -1) 443 else download.port) == (if (endpoint.port == -1) 443 else endpoint.port) &&
            download.userInfo == null && download.fragment == null,
    )
    // Size must be between 4 bytes and 200 MiB (209,715,200 bytes). The digest must be exactly 64
    // lowercase hex characters, so an uppercase digest is rejected.
    require(
        versionName.length in 1..64 && size in 4..200L * 1024 * 1024 &&
            Regex("[a-f0-9]{64}").matches(digest),
    )
    // Notes are optional: a missing key gives an empty string, and longer text is cut to 2,000
    // characters.
    return AppRelease(remoteVersionCode, versionName, obj.optString("notes").take(2_000), download, size, digest)
}

/**
 * A null obj gives a profile with three empty strings. Control characters are removed from the
 * nickname before it is cut to 24 characters. Gender and grade are kept only when they are in the
 * allowed sets; otherwise they become empty.
 */
internal fun parseStudentProfile(obj: JSONObject?): ChildProfile = ChildProfile(
    obj?.optString("nickname")?.filterNot(Char::isISOControl)?.take(24).orEmpty(),
    obj?.optString("gender")?.takeIf { it in ChildProfile.genders }.orEmpty(),
    obj?.optString("grade")?.takeIf { it in ChildProfile.grades }.orEmpty(),
)

/** Converts persisted settings into a validated settings object. */
@JvmName("settingsOf")
internal fun parseGateSettings(value: JSONObject): GateSettings {
    // Besides being passed on, the legacy penalty mode decides the default of penaltyEnabled
    // below: a stored mode other than "none" with no penaltyEnabled key turns the penalty on.
    val legacyEarlyMode = value.optString("penaltyMode", "none")
    // Arguments are positional and follow GateSettings' constructor order. validate runs through
    // also, so the object is returned only after validation has passed.
    return GateSettings(
        value.optIntStrict("interval", 15),
        value.optIntStrict("roundSize", 1),
        value.optIntStrict("dailyLimit", 0),
        value.optIntStrict("allowedMistakes", 0),
        legacyEarlyMode,
        value.optIntStrict("penaltyMinutes", 1),
        value.optBoolean("answerDuringPenalty", false),
        value.optBoolean("allowEarlyAnswers", false),
        if (value.has("playUnlock")) {
            // An explicit playUnlock wins. Without it, the older requireAllCorrect flag maps true,
            // its default when missing, to ALL and false to NONE.
            UnlockMode.parse(value.getString("playUnlock"))
        } else if (value.optBoolean("requireAllCorrect", true)) {
            UnlockMode.ALL
        } else {
            UnlockMode.NONE
        },
        value.optBoolean("rewardEnabled", false),
        value.optIntStrict("rewardStreak", 1),
        value.optString("rewardMode", "none"),
        value.optIntStrict("rewardMinutes", 1),
        value.optBoolean("penaltyEnabled", legacyEarlyMode != "none"),
        value.optIntStrict("penaltyDeductMinutes", 1),
        value.optBoolean("allowDeferredAnswers"),
        value.optIntStrict("dailyDeferrals", 3),
    ).also(GateSettings::validate)
}

/** Uses the fallback for a missing key and rejects values that are not integers. */
internal fun JSONObject.optIntStrict(name: String, fallback: Int): Int {
    // optString turns a stored number into text, so 15 becomes "15" and parses, while 15.0 becomes
    // "15.0" and throws. The message asks for a valid integer.
    val raw = optString(name, fallback.toString())
    return raw.toIntOrNull() ?: throw IllegalArgumentException("请填写有效的整数")
}

/**
 * Both parts are required: getJSONObject and getJSONArray throw when "settings" or "windows" is
 * missing.
 */
internal fun parseGateConfig(obj: JSONObject): ManualRuleForm {
    return ManualRuleForm(
        parseGateSettings(obj.getJSONObject("settings")),
        LorreVelHelper.parseDailyWindows(obj.getJSONArray("windows")),
    )
}

/**
 * Each window becomes a two-element array, so two windows serialize as
 * [[start1,end1],[start2,end2]].
 */
internal fun List<TimeWindow>.toJsonPairs(): JSONArray = JSONArray(map { JSONArray().put(it.start).put(it.end) })

/**
 * The object under key maps each id to an array of [name, number]. A null root or a missing key
 * gives an empty map, and the LinkedHashMap keeps the ids in the order the JSON gives them.
 */
internal fun parseNamedEntries(key: String, root: JSONObject?): Map<String, BankMark> {
    val entries = root?.optJSONObject(key) ?: return emptyMap()
    val result = LinkedHashMap<String, BankMark>()
    for (id in entries.keys().asSequence()) {
        val values = entries.getJSONArray(id)
        val mark = values?.let {
            val name = it.getString(0)
            // The array stores the name first, but BankMark takes the number first.
            BankMark(it.getInt(1), name)
        }
        result[id] = requireNotNull(mark)
    }
    return result
}

internal fun parseAppSelection(obj: JSONObject): AppSelection {
    // The mode must equal an enum entry's name exactly, case included. Any other value raises
    // IllegalStateException with a message asking the user to refresh the page.
    val mode = SelectionMode.entries.firstOrNull { it.name == obj.optString("mode") }
        ?: error("应用选择模式无效，请刷新页面")
    val selection = AppSelection(
        readPackageSet("monitored", obj),
        readPackageSet("free", obj),
        mode,
        readPackageSet("monitorExclusions", obj),
    )
    return AppSelection.copyWith(selection, selection.allSelected(), null, 14)
}

internal fun readPackageSet(field: String, obj: JSONObject): Set<String> {
    // The field is required. The array may hold at most 5,000 entries, each 1 to 255 characters
    // long. Duplicates collapse in toSet, which keeps the order of first appearance.
    val array = obj.getJSONArray(field)
    require(array.length() <= 5_000) { "应用数量过多" }
    val packages = ArrayList<String>(array.length())
    for (index in 0 until array.length()) {
        val name = array.getString(index)
        require(name.length in 1..255) { "应用信息无效" }
        packages.add(name)
    }
    return packages.toSet()
}

@JvmName("requiredPermissions")
internal fun mediaPermissions(camera: Boolean): Array<String> {
    if (camera) {
        return arrayOf("android.permission.CAMERA")
    }
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= 34) {
        return arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
    }
    if (sdk >= 33) {
        return arrayOf("android.permission.READ_MEDIA_IMAGES")
    }
    return arrayOf("android.permission.READ_EXTERNAL_STORAGE")
}

internal fun readReviewQueue(obj: JSONObject): List<String> {
    // A missing queue reads as empty. The order is kept, and any later filtering happens in the
    // callers.
    val array = obj.optJSONArray("reviewQueue") ?: JSONArray()
    return (0 until array.length()).map { array.getString(it) }
}

/** Mistake records of the review queue, skipping ids for which [skip] returns true. */
@JvmName("reviewQuestions")
internal fun reviewRecords(state: JSONObject, skip: (String) -> Boolean): Sequence<JSONObject> {
    // Queue order decides the sequence. Queued ids without a mistake record are dropped by
    // mapNotNull. The JSONObjects returned are the ones held in state, not copies;
    // nextReviewRecord copies before handing one out.
    val mistakes = mistakesOf(state)
    return readReviewQueue(state).asSequence()
        .filterNot(skip)
        .mapNotNull { mistakes.optJSONObject(it) }
}

/**
 * Any key not listed, including an empty one, gets the "custom" label.
 */
internal fun modeName(mode: String): String = when (mode) {
    "study" -> "专注学习"
    "play" -> "边玩边学"
    "earn" -> "先学再玩"
    else -> "自定义"
}

@JvmName("getGrantedFeatures")
internal fun grantedPermissions(context: Context): Set<PermissionKind> {
    // All checks run before the set is built, and the set holds only the kinds that are granted.
    // NOTIFICATIONS needs notifications enabled for the app and also, on SDK 33 and above, the
    // POST_NOTIFICATIONS runtime permission.
    val checks = PermissionChecks(context)
    val accessibility = checks.isAccessibilityEnabled()
    val usage = checks.isUsageAccessGranted()
    val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val batteryExempt = power.isIgnoringBatteryOptimizations(context.packageName)
    val overlay = Settings.canDrawOverlays(context)
    return buildSet {
        if (usage) add(PermissionKind.USAGE)
        if (accessibility) add(PermissionKind.ACCESSIBILITY)
        if (overlay) add(PermissionKind.OVERLAY)
        if (context.packageManager.canRequestPackageInstalls()) add(PermissionKind.APP_UPDATES)
        if (NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED)
        ) {
            add(PermissionKind.NOTIFICATIONS)
        }
        if (batteryExempt) add(PermissionKind.BATTERY)
    }
}

/**
 * The count goes up by one and is capped at Int.MAX_VALUE. answeredCorrectly stays true from an
 * earlier record only when that record's stored question still equals this one. If the question
 * was edited since, the flag drops back to this answer's correct value.
 */
internal fun recordMistake(state: JSONObject, question: QuizQuestion, now: Long, correct: Boolean) {
    val mistakes = mistakesOf(state)
    val id = question.id
    val previous = mistakes.optJSONObject(id)
    val count = previous?.optLong("count") ?: 0L
    val alreadyCorrect = previous != null && previous.optBoolean("answeredCorrectly") &&
        parseQuestion(previous.getJSONObject("question")) == question
    // The record is built from scratch, so fields of the previous record other than these five are
    // not carried over.
    val record = JSONObject().put("question", question.toJson())
    mistakes.put(
        id,
        record.put("count", (count + 1).coerceAtMost(Int.MAX_VALUE.toLong()))
            .put("lastWrongAt", now)
            .put("lastAnsweredAt", now)
            .put("answeredCorrectly", correct || alreadyCorrect),
    )
    // Above 300 records, drops the one wrong longest ago that is neither queued nor the current one.
    if (mistakes.length() > 300) {
        // At most one record is removed per call, and the map grows by at most one. Starting from
        // 300 records it therefore returns to 300, unless every key is protected. Every record is
        // expected to have lastWrongAt, since getLong throws otherwise.
        val protectedIds = readReviewQueue(state).toSet() + id
        val oldest = mistakes.keys().asSequence()
            .filterNot { it in protectedIds }
            .minByOrNull { mistakes.getJSONObject(it).getLong("lastWrongAt") }
        if (oldest != null) {
            mistakes.remove(oldest)
        }
    }
    // Writing the object back matters when state had no "mistakes" key: mistakesOf then returned a
    // new, unattached object.
    state.put("mistakes", mistakes)
}

/**
 * When the key is present, the stored object is returned, so changes to it show up in obj.
 * Otherwise the result is a fresh empty object that is not added to obj.
 */
internal fun mistakesOf(obj: JSONObject): JSONObject = obj.optJSONObject("mistakes") ?: JSONObject()

internal fun openPinnedUpdateConnection(current: URI): HttpURLConnection {
    // openConnection does not connect yet. With redirects off, a 3xx response reaches the caller
    // instead of being followed to another address. Connecting may take up to 8 s, and each read
    // waits up to 12 s. Accept-Encoding identity asks for an uncompressed body.
    return (current.toURL().openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 8_000
        readTimeout = 12_000
        setRequestProperty("Accept-Encoding", "identity")
    }
}

internal fun startForegroundControlIfReady(
    context: Context,
    controller: ChildModeController,
    preferences: GatePreferences,
): Boolean {
    // Returns true whenever the five control conditions hold, even when the home screen is not
    // shown because the device is locked or it is already up. A failure in showHome is caught and
    // only logged.
    val status = controller.status
    if (controller.isControlEnabled() && preferences.isForegroundEnabled() && !controller.isSuspended() &&
        status.isServiceReady() && status.isAuthorized()
    ) {
        val keyguard = context.getSystemService(KeyguardManager::class.java)!!
        if (!keyguard.isKeyguardLocked && !keyguard.isDeviceLocked && !controller.isHomeShowing()) {
            if (runCatching { ChildModeController.showHome(context) }.exceptionOrNull() != null) {
                ProcessLifecycleHolder.logger.d()
            }
        }
        return true
    }
    return false
}

internal suspend fun checkForUpdates(activity: BaseActivity, status: StatusMessenger) {
    val updater = (activity.applicationContext as MainApplication).launcherProvider.value
    // While an installer session is pending, the user is offered only the choice to go back or
    // cancel that install, and no new check is made.
    if (updater.getInstallerSessionId() != null) {
        val dialog = AlertDialog.Builder(activity).setTitle("安装更新")
            .setMessage("自律宝正在安装更新。请先在手机上完成或取消安装。")
            .setNegativeButton("返回", null)
            .setPositiveButton("取消安装") { _, _ -> updater.cancelInstall(activity, status) }
            .show()
        activity.keepDialog(dialog)
        return
    }
    status.show("正在检查更新…")
    // CancellationException is rethrown so that coroutine cancellation is not swallowed. Any other
    // failure shows either the "turn off control completely first" message, when the error carries
    // that exact text, or a message chosen by whether the phone is online.
    val release = try {
        updater.checkForUpdate(true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val online = NetworkMonitor.get(activity).isOnline()
        status.show(
            if (e.message != "请先完全关闭管控，再更新自律宝") {
                if (online) "暂时连不上更新服务，请稍后再试。" else "手机没连上网。连上网后再检查更新。"
            } else {
                "请先完全关闭管控，再更新自律宝"
            },
        )
        // After a failed check, the flow goes on with the last release the updater already knew.
        // If there is none, it stops after showing the message.
        updater.latestRelease.value ?: return
    }
    // The prompt, including the "already up to date" message, appears only while the activity is
    // at least RESUMED and the update gate allows it.
    if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && updater.promptGate.tryAcquire()) {
        if (release == null) {
            status.show("当前已是最新版本")
            return
        }
        // The dialog is a vertical layout: a header row with the version title weighted to fill
        // the width and a 44dp close button, then a scroll view that holds the release notes.
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(activity.dp(24), activity.dp(14), activity.dp(16), activity.dp(8))
        val header = LinearLayout(activity)
        header.gravity = Gravity.CENTER_VERTICAL
        layout.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val title = activity.getString(R.string.lorrevel_update_available_version, release.versionName)
        activity.addLabel(header, title, 19, ColorPalette.title).layoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        val close = ImageButton(activity)
        close.setImageDrawable(activity.tintedIcon(R.drawable.qg_ic_close, ColorPalette.icon))
        close.background = activity.rippled(activity.rounded(0, 12))
        close.contentDescription = "关闭"
        header.addView(close, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        val scroll = ScrollView(activity)
        layout.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val body = LinearLayout(activity)
        body.orientation = LinearLayout.VERTICAL
        scroll.addView(body)
        val notes = release.notes
        // Blank notes are replaced with a line saying that updating keeps the question bank,
        // settings and learning progress.
        activity.addLabel(body, if (notes.isBlank()) "更新会保留题库、设置和学习进度。" else notes, 15, ColorPalette.body)
        val dialog = AlertDialog.Builder(activity).setView(layout)
            .setPositiveButton("下载并安装") { _, _ -> updater.downloadAndInstall(activity, release, status) }
            .show()
        // The custom close button only dismisses the dialog. keepDialog hands the dialog to the
        // activity, as the install-pending branch does.
        close.setOnClickListener { dialog.dismiss() }
        activity.keepDialog(dialog)
    }
}

/** checkForUpdates' name for the activity base; the builders below are its names for GateActivityBase's. */
private typealias BaseActivity = GateActivityBase

private fun BaseActivity.addLabel(parent: LinearLayout, text: String, sizeSp: Int, textColor: Int) = addBodyText(parent, text, sizeSp, textColor)

private fun BaseActivity.tintedIcon(iconRes: Int, tint: Int) = tintedDrawable(iconRes, tint)

private fun BaseActivity.rounded(fill: Int, radius: Int) = roundedBackground(fill, radius)

/**
 * The update prompt needs the same permit as an install: no control switch running, control
 * fully off and no install pending (UpdateManager.gate).
 */
private val UpdateManager.promptGate get() = gate

private fun ModeSwitchGuard.tryAcquire() = isAvailable()

/** The ripple is clipped to the 12dp corner of the rounded() shape it wraps. */
private fun BaseActivity.rippled(content: android.graphics.drawable.Drawable) = GateActivityBase.rippleOver(this, content, 12)

/** Shows the toast on the main thread, posting it there when called from another thread. */
internal fun showToast(context: Context, message: CharSequence, longDuration: Boolean) {
    val show = MessageToast(context, message, longDuration)
    // Looper.myLooper() is null on a thread without a looper, and that case also goes through the
    // main handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        show()
        return
    }
    ToastHelper.mainHandler.post { show() }
}

@JvmName("showUriDialog")
internal fun showImagePreview(
    context: Context,
    source: Uri,
    ownsSource: Boolean,
    allowEditing: Boolean,
    title: String?,
    onResult: (Uri) -> Unit,
): ImagePreviewDialog {
    // The dismiss listener receives the dialog, the source URI and whether the caller owns that
    // source. The window is sized to full screen only after show().
    val dialog = ImagePreviewDialog(context, source, allowEditing, title, onResult)
    dialog.setOnDismissListener(ImageDialogDismissListener(dialog, ownsSource, context, source))
    dialog.show()
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return dialog
}

@JvmName("stringSet")
internal fun readStringSet(field: String, records: JSONObject): Set<String> {
    // A missing field reads as an empty set. Duplicates collapse, and the first-seen order is
    // kept.
    val array = records.optJSONArray(field) ?: JSONArray()
    return (0 until array.length()).map { array.getString(it) }.toSet()
}

internal fun Intent.readEarlyAnswerFeedback(): EarlyAnswerFeedback? {
    // The extra is removed before it is validated, so it is consumed once even when it turns out
    // to be invalid. Null is returned when the day is not an ISO date, the id is missing or blank,
    // or the number is not positive; getInt gives 0 when the number is missing.
    val extra = getBundleExtra("lorrevel.earlyAnswerFeedback") ?: return null
    removeExtra("lorrevel.earlyAnswerFeedback")
    val day = runCatching { LocalDate.parse(extra.getString("day")) }.getOrNull() ?: return null
    val questionId = extra.getString("id")?.takeIf { !it.isBlank() } ?: return null
    return EarlyAnswerFeedback(
        day,
        questionId,
        extra.getInt("number").takeIf { it > 0 } ?: return null,
        extra.getBoolean("correct"),
        extra.getBoolean("review"),
    )
}

/** Applies add, remove, move and sort operations to the review queue. */
internal fun applyReviewAction(root: JSONObject, intent: JSONObject) {
    // "remove" of an id that is not queued does nothing. "add" needs an existing mistake record,
    // ignores ids already queued and caps the queue at 200. Any unknown action throws. The queue
    // is written back only when no step threw.
    val records = mistakesOf(root)
    val queue = readReviewQueue(root).toMutableList()
    // A missing id reads as the empty string.
    val questionId = intent.optString("id")
    when (intent.getString("action")) {
        "remove" -> queue.remove(questionId)
        "add" -> {
            require(records.has(questionId)) { "这道错题已不存在，请刷新清单" }
            if (!queue.contains(questionId)) {
                require(queue.size < 200) { "待答清单最多 200 道题" }
                queue.add(questionId)
            }
        }
        "move" -> {
            val direction = intent.getString("direction")
            val delta = when (direction) {
                "up" -> -1
                "down" -> 1
                else -> error("排序方向无效")
            }
            val index = queue.indexOf(questionId)
            // With the queue [a,b,c], moving a up gives index 0 and target -1, which fails with
            // the "order changed, refresh" message. Moving b down swaps positions 1 and 2, giving
            // [a,c,b].
            require(index >= 0 && index + delta in queue.indices) { "待答顺序已变化，请刷新清单" }
            Collections.swap(queue, index, index + delta)
        }
        "sort" -> {
            val jsonField = when (intent.getString("order")) {
                "count" -> "count"
                "recent" -> "lastWrongAt"
                else -> error("排序方式无效")
            }
            // The sort is ascending and stable: counts [3,1,2] become [1,2,3], and ties keep their
            // queue order. A record without the field sorts first through Long.MIN_VALUE. Every
            // queued id must have a record, since getJSONObject throws otherwise.
            if (queue.size > 1) queue.sortWith { first, second ->
                val firstValue = records.getJSONObject(first).optLong(jsonField, Long.MIN_VALUE)
                val secondValue = records.getJSONObject(second).optLong(jsonField, Long.MIN_VALUE)
                firstValue.compareTo(secondValue)
            }
        }
        else -> error("错题操作无效")
    }
    root.put("reviewQueue", JSONArray(queue))
}

@JvmName("buildBoltPath")
internal fun boltPath(): Path {
    // The closed six-point outline fits in a 30 by 38 unit box, with x from 0 to 30 and y from 0
    // to 38.
    val path = Path()
    path.moveTo(17.0f, 0.0f)
    path.lineTo(0.0f, 20.0f)
    path.lineTo(12.0f, 20.0f)
    path.lineTo(8.0f, 38.0f)
    path.lineTo(30.0f, 15.0f)
    path.lineTo(16.0f, 15.0f)
    path.close()
    return path
}

/**
 * A wrong answer always gets the soft cross, whatever the type. Correct answers get streamers for
 * "multi", a firework for the three listed types, and confetti for any other type.
 */
internal fun celebrationFor(type: String, correct: Boolean): CelebrationEffect {
    if (!correct) {
        return CelebrationEffect.SOFT_CROSS
    }
    if (type == "multi") {
        return CelebrationEffect.STREAMERS
    }
    if (setOf("blank", "short-answer", "image-set").contains(type)) {
        return CelebrationEffect.FIREWORK
    }
    return CelebrationEffect.CONFETTI
}

/** Moves atomically when possible; on Windows an access-denied move is retried up to five times. */
@JvmName("replaceFile")
internal fun moveReplacing(file: File, target: File) {
    val windows = System.getProperty("os.name").startsWith("Windows")
    var attempts = 0
    while (true) {
        try {
            try {
                // The atomic replace is tried first. When the file system cannot do an atomic
                // move, a plain replacing move follows. An AccessDeniedException from either move
                // reaches the retry handler below.
                Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            return
        } catch (e: AccessDeniedException) {
            // Retries wait 20, 40, 60, 80 and 100 ms, 300 ms in all. The sixth denial, or any
            // denial off Windows, is rethrown. Other I/O errors are never retried.
            if (!windows || attempts >= 5) {
                throw e
            }
            attempts++
            Thread.sleep(attempts * 20L)
        }
    }
}

internal fun neitherEnabled(first: Boolean, second: Boolean): Boolean = !first && !second

/**
 * An empty value counts as a match for any other string.
 */
internal fun isEmptyOrEqual(value: String, other: String): Boolean = value.isEmpty() || value == other

/**
 * The callers' "gate preferences" are the gate store. Setup is offered in the state that
 * ChildModeController.confirmLockEligibility checks: guide at SETUP, gate off, no child mode.
 */
private typealias GatePreferences = LorreVel

private fun LorreVel.isSetupComplete() = getFirstRunPhase() == FirstRunPhase.SETUP

private fun LorreVel.isGuideDismissed() = !isFirstRunGuideShown()

private fun LorreVel.isForegroundEnabled() = isEnabled()

@JvmName("shouldPromptSetup")
internal fun shouldOfferSetup(activity: GateActivityBase): Boolean {
    // isGuideDismissed is the negated guide flag, so the second condition means the first-run
    // guide has been shown. Setup is offered only in the SETUP phase, with the guide shown, the
    // gate disabled and the controller not locked.
    val preferences = GatePreferences.getInstance(activity)
    if (preferences.isSetupComplete() && !preferences.isGuideDismissed() && !preferences.isForegroundEnabled()) {
        val controller = (activity.applicationContext as MainApplication).controller.value
        if (!controller.isLocked()) {
            return true
        }
    }
    return false
}

internal fun aiErrorMessage(context: Context, error: Throwable, grading: Boolean): String {
    // An OfflineException always leads to the final "no network, AI cannot grade" text, even when
    // not grading. Other errors fall through to that same text only when the phone is offline and
    // the call is grading. For example, an I/O error while offline and grading ends there.
    if (error !is OfflineException) {
        if (error is ImageUnreadableException) {
            if (grading) {
                return "AI 暂时看不懂这张图。试试用文字作答，或请家长帮忙。"
            }
            return "AI 暂时看不懂这张图。试试用文字提问。"
        }
        if (NetworkMonitor.get(context).isOnline()) {
            if (grading) {
                return "AI 暂时没能判题，请再提交一次。"
            }
            return "AI 暂时没能回答。可以再发送一次，或请家长帮忙。"
        }
        if (!grading) {
            return "手机没连上网。连上后再发送。"
        }
    }
    return "手机无网络，AI 暂无法判题，请联网后重试。"
}

internal fun clockText(
    gate: GateState,
    settings: GateSettings,
    mode: String,
    controlEnabled: Boolean,
    hasMonitoredApps: Boolean,
    hasControlledApps: Boolean,
    answeredToday: Int,
    earlyRemaining: Int,
    roundAnswered: Int,
    roundRemaining: Int,
    streak: Int,
    nowMillis: Long,
    bankSize: Int,
    reviewRetriesUsed: Int,
): OverlaySnapshot {
    // Checks run in a fixed order, and the first hit decides the text. Deferred mandatory answers
    // come first, then block reasons, control being off, used-up review retries, study mode, app
    // selection and an all-day block. Only after these comes the energy and reward message.
    val reason = gate.reason
    val remaining = gate.totalRemaining
    val roundSize = settings.roundSize
    val rewardStreak = settings.rewardStreak
    val blockedAllDay = settings.dailyLimit == -1 && mode != "earn"
    // endsAt is the remaining time plus the time already used, and it is null whenever there is no
    // remaining total.
    val endsAt = remaining?.let { it + gate.usage.totalMillis }
    val earlyOpen = settings.allowEarlyAnswers && earlyRemaining > 0
    val roundOpen = settings.interval != -1 && roundRemaining > 0

    fun snapshot(text: String, progress: ProgressRange?) =
        OverlaySnapshot(remaining, endsAt, blockedAllDay, text, progress, nowMillis)

    if (gate.mandatoryDeferred) {
        return snapshot("先完成剩余的答题任务，再继续玩吧！", null)
    }
    val blockedText = when (reason) {
        // Minutes are rounded up: 61,000 ms gives (61,000 + 59,999) / 60,000 = 2, and exactly
        // 60,000 ms gives 1.
        BlockReason.PENALTY -> "休息 ${(gate.penaltyRemaining + 59_999) / 60_000} 分钟后继续"
        BlockReason.SCHEDULE -> if (earlyOpen) "当前不可玩，可以提前答题" else "现在不在可用时段内"
        BlockReason.PARENT_PAUSE -> "家长暂时停用了管控应用"
        else -> null
    }
    if (blockedText != null) {
        return snapshot(blockedText, null)
    }
    // Because it is checked after the block reasons, a penalty or schedule text still shows while
    // control is off.
    if (!controlEnabled) {
        return snapshot("点右上角开启管控", null)
    }
    // This is checked before the study branch, so it applies in study mode too.
    if (reviewRetriesUsed > 0 && earlyRemaining == 0 && roundRemaining == 0) {
        return snapshot("今天的错题再答次数已用完", null)
    }
    if (mode == "study") {
        if (earlyOpen) {
            return snapshot("专注学习 · 答题进度", ProgressRange(answeredToday, answeredToday + earlyRemaining, "early"))
        }
        return snapshot(if (answeredToday > 0) "今天的题已经做完啦" else "可用题目为空，请在题库补充。", null)
    }
    if (!hasMonitoredApps) {
        return snapshot("在「应用」页选择要管控的 App", null)
    }
    if (!hasControlledApps) {
        return snapshot("桌面应用均免管控", null)
    }
    if (blockedAllDay) {
        if (earlyOpen) {
            return snapshot("管控应用全天禁用，可提前答题", ProgressRange(answeredToday, answeredToday + earlyRemaining, "early"))
        }
        return snapshot("管控应用全天禁用", null)
    }
    val energyEmpty = remaining == 0L
    // rewardStreak must be at least 1, since coerceIn throws on an empty range. The clamp keeps
    // toReward between 1 and rewardStreak: with rewardStreak 3 and streak 5, the streak becomes 2
    // and toReward 1.
    val clampedStreak = streak.coerceIn(0, rewardStreak - 1)
    val toReward = rewardStreak - clampedStreak
    val earlyCount = if (earlyOpen) earlyRemaining else 0
    // Round questions count only while the round is open and energy remains. With toReward 2,
    // earlyRemaining 1 and roundRemaining 3 with energy left, reachable is 3, the reward is within
    // reach and the text asks for 2 more correct answers in a row.
    val roundCount = if (roundOpen && !energyEmpty) roundRemaining else 0
    val reachable = maxOf(earlyCount, roundCount)
    val rewardWithinReach = settings.rewardEnabled && settings.rewardMode == "extend" && remaining != null &&
        toReward <= reachable
    // The order matters: an empty bank wins over everything, and "all done" wins over any reward
    // text.
    val message = when {
        bankSize == 0 -> "记得补充题库哦~"
        earlyRemaining == 0 && roundRemaining == 0 ->
            if (energyEmpty) "答题结束，接下来好好休息吧" else "恭喜~今天的题目全部答完啦"
        rewardWithinReach && toReward > 1 ->
            if (energyEmpty) "能量空空，再连对${toReward}题即可充能！" else "再连对${toReward}题即可充能"
        rewardWithinReach ->
            if (energyEmpty) "能量空空，答下1题即可充能！" else "答1题即可充能喽"
        reason == BlockReason.PREPARE ->
            if (settings.playUnlock == UnlockMode.NEW) "先答完今天的新题" else "先答完今天的题目"
        energyEmpty -> "能量用完啦，今天还有题目待完成"
        else -> "今天还有题目待完成"
    }
    val progress = gate.playUnlockProgress
    // Unlock progress wins. Next comes a reward bar in early mode, when the reward can be reached
    // by early answers alone and the block reason is not QUIZ. Then the round bar, and otherwise
    // the early bar or none.
    return when {
        progress != null -> snapshot(message, progress)
        earlyOpen && reason != BlockReason.QUIZ && rewardWithinReach && toReward <= earlyRemaining ->
            snapshot(message, ProgressRange(clampedStreak, rewardStreak, "reward"))
        roundOpen -> {
            // The answered count is clamped to 0 through roundSize-1, and roundSize must be at
            // least 1. With roundSize 5, 2 answered and 10 remaining, the range is 2..5; with only
            // 1 remaining, it is 2..3.
            val answered = roundAnswered.coerceIn(0, roundSize - 1)
            val left = minOf(roundSize - answered, roundRemaining)
            snapshot(message, ProgressRange(answered, left + answered, "round"))
        }
        else -> snapshot(message, if (earlyOpen) ProgressRange(answeredToday, answeredToday + earlyRemaining, "early") else null)
    }
}

/**
 * The first set is monitored, and selfPackage is always in it. The second set takes the earlier
 * apps that are no longer monitored, plus, when selectAll is set, the selected apps other than the
 * recent one. Kept and exempt apps are then removed, and excluded apps other than selfPackage are
 * added back. Worked case: self s, selected {a}, candidates {a,b}, previous {c}, current b,
 * keepAll false. This gives monitored {b,s} and a second set of {c}.
 */
internal fun partitionApps(
    selfPackage: String,
    selected: Set<String>,
    candidates: Set<String>,
    protectedApps: Set<String>,
    previous: Set<String>,
    exemptApps: Set<String>,
    selectAll: Boolean,
    current: String?,
    extraApps: Set<String>,
    keepAll: Boolean,
    excludedApps: Set<String>,
    recent: String?,
): AppPartition {
    // exempt merges both lists, so excluded apps are kept out of monitored as well.
    val exempt = exemptApps + excludedApps
    val kept = protectedApps - exempt + selfPackage
    val candidatesLeft = candidates - selected
    val monitoredBase = candidatesLeft + (if (selectAll) emptySet() else selected) - exempt
    // This set is non-empty only when recent equals current, is selected and is not exempt.
    val recentSelected = (setOfNotNull(recent) intersect setOfNotNull(current) intersect selected) - exempt
    // Without keepAll, the base shrinks to at most the current app. extraApps and selfPackage are
    // added either way.
    val monitored = (if (!keepAll) monitoredBase intersect setOfNotNull(current) else monitoredBase) +
        recentSelected + (extraApps - exempt) + selfPackage
    val leftOver = if (selectAll) selected - recentSelected else emptySet()
    return AppPartition(
        LinkedHashSet(monitored),
        LinkedHashSet(previous - monitored + leftOver - kept - exempt + (excludedApps - selfPackage)),
    )
}

/*
 * buildPermissionPage's names for the device-admin state: it is ChildModeController's
 * ProtectionChecker and the ProtectionSnapshot it reads. "防退出" is the uninstall block, "强停" the
 * user-control (force stop) restriction. Protection counts as granted once verified
 * (ChildSessionStore.isSelfProtectionVerified, set by ChildModeController.armRestore), as
 * ProtectionSnapshot.isProtected takes it; verifying needs user control support, as
 * ChildModeController.confirmLockEligibility checks. A policy backup still waiting to be restored
 * ("pendingBackup" of the child-mode record) holds the protection back.
 */
private fun ProtectionChecker.readStatus() = readState()

private val ProtectionSnapshot.isDeviceOwner get() = owner

private val ProtectionSnapshot.isAdmin get() = admin

private val ProtectionSnapshot.readErrors get() = errors

private val ProtectionSnapshot.exitBlocked get() = uninstallBlocked

private val ProtectionSnapshot.forceStopBlocked get() = userControlRestricted

private val ProtectionSnapshot.needsVerification get() = supportsUserControl

private fun ProtectionSnapshot.covers(verified: Boolean) = isProtected(verified)

private fun ChildSessionStore.adminPolicy() = isSelfProtectionVerified()

private object ControlStore {
    fun readPendingRelease(state: JSONObject): JSONObject? = state.optJSONObject("pendingBackup")
}

@JvmName("buildPermissionItems")
internal fun buildPermissionPage(context: Context, granted: Set<PermissionKind>): ControlAuthorizationSnapshot {
    // Every kind is listed except two. The navigation row shows only on the one device model whose
    // mode is read. The app-launch row shows only when the system manager package checked below is
    // a system app.
    val controller = (context.applicationContext as MainApplication).controller.value
    val admin = controller.deviceAdmin.value.readStatus()
    val isOwner = admin.isDeviceOwner
    val readErrors = admin.readErrors
    val manufacturer = Build.MANUFACTURER
    val model = Build.MODEL
    // The navigation mode is read from a secure setting on the Huawei AGS5-W00 only.
    val navigation = if (manufacturer.equals("HUAWEI", ignoreCase = true) && model.equals("AGS5-W00", ignoreCase = true)) {
        // "0" means buttons and "1" means gestures. Any other value, or an exception while
        // reading, gives UNKNOWN.
        when (runCatching { Settings.Secure.getString(context.contentResolver, "secure_gesture_navigation") }.getOrNull()) {
            "0" -> NavigationMode.BUTTONS
            "1" -> NavigationMode.GESTURES
            else -> NavigationMode.UNKNOWN
        }
    } else {
        null
    }
    // The package counts only when it is installed with FLAG_SYSTEM set; when it is not installed
    // at all, the result is false.
    val huaweiManagerPresent = if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) {
        try {
            val info = context.packageManager.getApplicationInfo("com.huawei.systemmanager", 0)
            (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    } else {
        false
    }
    val hasNavigation = navigation != null
    val kinds = PermissionKind.entries.filter { kind ->
        when (kind) {
            PermissionKind.GESTURE_NAVIGATION -> hasNavigation
            PermissionKind.HUAWEI_APP_LAUNCH -> huaweiManagerPresent
            else -> true
        }
    }
    val serviceConnected = ServiceRegistry.isEnabled()
    val store = controller.store
    // The pending backup is read under the store's lock. Any pending backup keeps protection from
    // counting as granted.
    val pendingRelease = synchronized(store) { ControlStore.readPendingRelease(store.state) }
    val protectionGranted = pendingRelease == null && admin.covers(store.adminPolicy())
    val rows = kinds.map { kind ->
        val enabled = granted.contains(kind)
        val row = when (kind) {
            PermissionKind.ACCESSIBILITY -> when {
                // Accessibility has three states: off, on but with the service not connected, and
                // on and connected. Only the last is ready.
                !enabled -> AuthorizationRow(0, kind.title, "待开启", false)
                !serviceConnected -> AuthorizationRow(0, kind.title, "已开启 · 服务未连接", false)
                else -> AuthorizationRow(0, kind.title, "已开启 · 服务已连接", true)
            }
            PermissionKind.GESTURE_NAVIGATION ->
                AuthorizationRow(0, kind.title, (navigation ?: NavigationMode.UNKNOWN).label, navigation == NavigationMode.BUTTONS)
            PermissionKind.NOTIFICATIONS ->
                AuthorizationRow(0, kind.title, if (enabled) "建议开启 · 已开启" else "建议开启 · 未开启", enabled)
            PermissionKind.BATTERY ->
                AuthorizationRow(0, kind.title, if (enabled) "建议关闭电池优化 · 已关闭" else "建议关闭电池优化 · 未关闭", enabled)
            // This row is never ready, since the code cannot read it; the status asks the user to
            // confirm in system settings.
            PermissionKind.HUAWEI_APP_LAUNCH -> AuthorizationRow(0, kind.title, "建议开启 · 在系统设置中确认", false)
            else -> AuthorizationRow(0, kind.title, if (enabled) "已开启" else "待开启", enabled)
        }
        // Each row then gets its description and kind. An enabled but disconnected accessibility
        // service gets a hint to re-enable it in system settings, and a kind without a description
        // gets an empty string.
        AuthorizationRow.`copy$default`(row, null, false,
            if (kind == PermissionKind.ACCESSIBILITY && enabled && !serviceConnected) {
                "可在系统设置中重新开启自律宝的无障碍服务。"
            } else {
                kind.description ?: ""
            }, kind, 6)
    }
    val isAdmin = admin.isAdmin
    val ownerRow = AuthorizationRow(0, "设备管理权限", "暂时无法读取", false)
    val protectionRow = AuthorizationRow(0, "防退出/强停", "暂时无法读取", false)
    // When device-admin state could not be read, both admin rows say "cannot read for now" and are
    // not ready.
    val adminRows = if (readErrors.isNotEmpty()) {
        listOf(ownerRow, protectionRow)
    } else {
        val owner = admin.isDeviceOwner
        val ownerStatus = AuthorizationRow.`copy$default`(ownerRow,
            if (owner) "设备所有者" else if (isAdmin) "普通管理员" else "未开启", owner, null, null, 24)
        // Full protection needs the grant plus both restrictions reported true. With the grant
        // alone, the row says it takes effect when control is turned on. An owner and admin whose
        // device supports user control, but is not yet verified, shows "to be verified".
        val protectionStatus = when {
            protectionGranted && admin.exitBlocked == true && admin.forceStopBlocked == true -> "已开启"
            protectionGranted -> "已授权 · 开启管控时生效"
            isOwner && isAdmin && admin.needsVerification -> "待验证"
            else -> "未开启"
        }
        listOf(ownerStatus, AuthorizationRow.`copy$default`(protectionRow, protectionStatus, protectionGranted, null, null, 24))
    }
    // sortedBy is stable, and false sorts before true, so rows that are not ready come first, each
    // group in its original order.
    val sorted = (rows + adminRows).sortedBy { it.ready }
    val deviceAdminSupported = Build.VERSION.SDK_INT >= 28 &&
        context.packageManager.hasSystemFeature("android.software.device_admin")
    // The note goes by priority: read errors first, then owner, then no note when device admin is
    // supported, else a line saying it needs Android 9 or newer with the feature.
    val note = when {
        readErrors.isNotEmpty() -> "设备管理状态暂时无法读取。可以先检查其他权限，再返回本页重试。"
        isOwner -> "关闭管控后可恢复日常使用，保留题库、设置和设备所有者授权。"
        deviceAdminSupported -> null
        else -> "可以检查本机管控权限。设备管理需要支持该功能的 Android 9 或更新版本。"
    }
    return ControlAuthorizationSnapshot(sorted, admin, note)
}

/** Merges each group of linked mistakes into one record and returns them with the review queue. */
@JvmName("recordsPayload")
internal fun exportMistakes(state: JSONObject, origins: LinkedHashMap<String, String>): JSONObject {
    // Each group's base is a deep copy, by a toString round trip, of its most recently wrong
    // record, so state is left unchanged. The question comes from the first entry, which
    // groupMistakes puts at the root. Counts 2 and 3 merge to 5, capped at Int.MAX_VALUE.
    val groups = groupMistakes(state, origins)
    val records = groups.map { group ->
        val entries = group.attempts as List<MistakeEntry>
        // Groups are never empty, because groupMistakes adds an entry each time it creates a
        // group, so maxBy has something to pick.
        val latest = entries.maxBy { it.record.getLong("lastWrongAt") }
        val merged = JSONObject(latest.record.toString()).put("question", entries.first().question.toJson())
        val count = entries.sumOf { it.record.getLong("count") }.coerceAtMost(Int.MAX_VALUE.toLong())
        merged.put("count", count)
        // A record without lastAnsweredAt uses its lastWrongAt instead. answeredCorrectly is true
        // when any member has it.
        val lastAnsweredAt = entries.maxOf { it.record.optLong("lastAnsweredAt", it.record.getLong("lastWrongAt")) }
        merged.put("lastAnsweredAt", lastAnsweredAt)
            .put("answeredCorrectly", entries.any { it.record.optBoolean("answeredCorrectly") })
    }
    // Records are listed newest-wrong first. The queue is exported as stored, including ids whose
    // records may have been merged.
    val sorted = records.sortedByDescending { it.getLong("lastWrongAt") }
    return JSONObject().put("records", JSONArray(sorted)).put("queue", JSONArray(readReviewQueue(state)))
}

internal fun cancelToast(context: Context) {
    val cancel = StarterSetLoader(context, 0)
    // Like showToast, this runs now on the main thread and otherwise posts to
    // ToastHelper.mainHandler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        cancel()
        return
    }
    ToastHelper.mainHandler.post { cancel() }
}

/** Adds every package that shares a uid with one of [packages]. */
internal fun expandSharedUids(packages: LinkedHashSet<String>, uids: Map<String, Int>): Set<String> {
    // Packages with no known uid add nothing. With packages {a} and uids {a:1, b:1, c:2}, the
    // result is {a, b}, input packages first.
    val selectedUids = packages.mapNotNull { uids[it] }.toSet()
    return packages + uids.filterValues { it in selectedUids }.keys
}

@JvmName("applyModeDefaults")
internal fun applyMode(settings: GateSettings, mode: String): GateSettings {
    // Except in study mode, dailyLimit must be 0 to 1440 minutes. Study turns off intervals,
    // rewards, penalties and deferrals and sets dailyLimit to -1. Play needs an interval of 0 to
    // 720 and turns early answers off. Earn maps a limit of 0 to -1 and NONE unlock to ALL, and
    // forces an "extend" reward with a streak of 1. Every result is validated, and an unknown mode
    // throws.
    val dailyLimit = settings.dailyLimit
    require(mode == "study" || dailyLimit in 0..1440) { "总时长须为 0–1440 分钟" }
    return when (mode) {
        "study" -> settings.copy(
            interval = -1,
            roundSize = 1,
            dailyLimit = -1,
            allowEarlyAnswers = true,
            rewardEnabled = false,
            penaltyEnabled = false,
            allowDeferredAnswers = false,
        ).also(GateSettings::validate)
        "play" -> {
            require(settings.interval in 0..720) { "答题间隔须为 0–720 分钟" }
            settings.copy(allowEarlyAnswers = false).also(GateSettings::validate)
        }
        "earn" -> settings.copy(
            interval = -1,
            roundSize = 1,
            dailyLimit = if (dailyLimit == 0) -1 else dailyLimit,
            allowEarlyAnswers = true,
            playUnlock = if (settings.playUnlock == UnlockMode.NONE) UnlockMode.ALL else settings.playUnlock,
            rewardEnabled = true,
            rewardStreak = 1,
            rewardMode = "extend",
            allowDeferredAnswers = false,
        ).also(GateSettings::validate)
        else -> throw IllegalArgumentException("未知模式")
    }
}

/** GateSettings.copy with the fields passed by name; answerDuringPenalty and the rest stay. */
internal fun GateSettings.copy(
    interval: Int = this.interval,
    roundSize: Int = this.roundSize,
    dailyLimit: Int = this.dailyLimit,
    allowEarlyAnswers: Boolean = this.allowEarlyAnswers,
    playUnlock: UnlockMode = this.playUnlock,
    rewardEnabled: Boolean = this.rewardEnabled,
    rewardStreak: Int = this.rewardStreak,
    rewardMode: String = this.rewardMode,
    rewardMinutes: Int = this.rewardMinutes,
    penaltyEnabled: Boolean = this.penaltyEnabled,
    allowDeferredAnswers: Boolean = this.allowDeferredAnswers,
): GateSettings = GateSettings.copy(
    this, interval, roundSize, dailyLimit, allowedMistakes, penaltyMode, penaltyMinutes, allowEarlyAnswers, playUnlock,
    rewardEnabled, rewardStreak, rewardMode, rewardMinutes, penaltyEnabled, penaltyDeductMinutes, allowDeferredAnswers,
    dailyDeferrals, 0,
)

internal fun removeMistakes(state: JSONObject, ids: Set<String>) {
    // Records are removed from the stored object when it exists. The queue is always rewritten
    // without those ids, even when none were queued.
    val mistakes = mistakesOf(state)
    for (id in ids) {
        mistakes.remove(id)
    }
    state.put("reviewQueue", JSONArray(readReviewQueue(state).filter { it !in ids }))
}

internal fun overlayStatus(monitored: Boolean, moduleEnabled: Boolean, gate: BlockReason): OverlayKind? {
    // An unselected app gets UNSELECTED even when the module is off. Reasons not mapped here, such
    // as QUIZ, give no overlay.
    if (!monitored) return OverlayKind.UNSELECTED
    if (!moduleEnabled) return null
    return when (gate) {
        BlockReason.DAILY_LIMIT -> OverlayKind.TIME
        BlockReason.PENALTY -> OverlayKind.PENALTY
        BlockReason.SCHEDULE -> OverlayKind.SCHEDULE
        BlockReason.PREPARE -> OverlayKind.PREPARE
        BlockReason.PARENT_PAUSE -> OverlayKind.PARENT_PAUSE
        else -> null
    }
}

/** The bank repository is the bank sync held by MainApplication's preferencesProvider. */
private typealias QuizBankRepository = SyncManager

internal fun bankRepository(context: Context): QuizBankRepository =
    (context.applicationContext as MainApplication).bankRepository.value

/** Groups mistakes by the root of their origin chain and by question content. */
@JvmName("groupMistakesByQuestion")
internal fun groupMistakes(state: JSONObject, origins: LinkedHashMap<String, String>): List<MistakeGroup> {
    // Entries follow the key order of "mistakes". Origins from the caller are overridden by each
    // record's own originMistakeId. The group key pairs the root id with the question with its id
    // and origin cleared, so matching content groups together only under the same root.
    val mistakes = mistakesOf(state)
    val entries = mistakes.keys().asSequence().map { id ->
        val record = mistakes.getJSONObject(id)
        MistakeEntry(id, parseQuestion(record.getJSONObject("question")), record)
    }.toList()
    val ownOrigins = entries.associate { it.id to it.question.originMistakeId }
    val allOrigins = LinkedHashMap<String, String?>(origins)
    allOrigins.putAll(ownOrigins)
    val grouped = LinkedHashMap<Pair<String, QuizQuestion>, MutableList<MistakeEntry>>()
    for (entry in entries) {
        // For the chain c → b → a, where a has a blank origin, c's root is a. For the cycle x → y
        // → x, the loop ends without a break, and x keeps its own id.
        var root = entry.id
        val visited = LinkedHashSet<String>()
        var current = root
        // Follows origin links to an id without one; on a cycle the entry keeps its own id.
        while (visited.add(current)) {
            val origin = allOrigins[current]?.takeUnless { it.isBlank() }
            if (origin == null) {
                root = current
                break
            }
            current = origin
        }
        grouped.getOrPut(root to QuizQuestion.copyWith(entry.question, "", "", 0)) { ArrayList() }.add(entry)
    }
    return grouped.map { (key, members) ->
        val rootFirst: (MistakeEntry) -> Boolean = { it.id != key.first }
        MistakeGroup(members.sortedBy(rootFirst))
    }
}

internal fun hasAnyPermission(context: Context, alternatives: Array<String>): Boolean {
    // Returns true on the first granted permission. An empty array gives false.
    for (permission in alternatives) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
    }
    return false
}

@JvmName("injectLocalEditorScripts")
internal fun injectLocalEditorFlags(html: String, childEditor: Boolean): String {
    val childFlag = if (childEditor) "window.lorrevelChildEditor=true;" else ""
    return html.replace("<body>", "<body class=\"local-bank\">")
        .replace("<script></script>", "<script>window.lorrevelLocalEditor=true;$childFlag</script>")
}

@JvmName("recordCorrect")
internal fun markAnsweredCorrectly(state: JSONObject, question: QuizQuestion, now: Long, includeOrigin: Boolean) {
    val origin = question.originMistakeId
    val id = question.id
    val mistakes = mistakesOf(state)
    for (key in if (includeOrigin) setOf(id, origin) else setOf(id)) {
        val record = mistakes.optJSONObject(key) ?: continue
        val stored = parseQuestion(record.getJSONObject("question"))
        if (QuizQuestion.copyWith(stored, id, origin, 0) == question) {
            record.put("answeredCorrectly", true).put("lastAnsweredAt", now)
        }
    }
}

@JvmName("unionAppSets")
internal fun newlySelectedPackages(previous: AppSelection, current: AppSelection): Set<String> =
    ((current.monitored + current.free) - (previous.monitored + previous.free)) as Set<String>

@JvmName("firstReviewQuestion")
internal fun nextReviewRecord(state: JSONObject, skip: (String) -> Boolean): JSONObject? {
    val record = reviewRecords(state, skip).firstOrNull()
    return record?.let { JSONObject(it.toString()) }
}

/**
 * NFKC folds compatibility forms, for example full-width "ＡＢＣ１" to "ABC1", and trim then removes
 * leading and trailing whitespace.
 */
internal fun normalizeText(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC).trim()

/**
 * Every record must hold a "question" object. A missing origin maps to the empty string, and the
 * ids keep the order of "mistakes".
 */
internal fun originMistakeIds(state: JSONObject): LinkedHashMap<String, String> {
    val mistakes = mistakesOf(state)
    val result = LinkedHashMap<String, String>()
    for (id in mistakes.keys().asSequence()) {
        result[id] = mistakes.getJSONObject(id).getJSONObject("question").optString("originMistakeId")
    }
    return result
}

/** The app's one usage tracker, held by MainApplication's serviceProvider. */
internal fun getAppComponent(context: Context): UsageTracker =
    (context.applicationContext as MainApplication).serviceProvider.value as UsageTracker

/**
 * The controller's device-policy status, as startForegroundControlIfReady reads it: control can
 * run (ChildModeController.initializeState checks the same pair) on Android 9 or later with this
 * app as device owner.
 */
private val ChildModeController.status: DevicePolicyHelper get() = devicePolicy

private fun DevicePolicyHelper.isServiceReady(): Boolean = isApi28OrLater

private fun DevicePolicyHelper.isAuthorized(): Boolean = isDeviceOwner

/** The child home is already up: pinned in lock task mode with its launcher and features set. */
private fun ChildModeController.isHomeShowing(): Boolean = isLockEnforced()
