/*
 * Runs the app-use gate: companion functions check quiz banks, read image sizes, hash the admin
 * PIN, parse week schedules and pick which home or block screen to start, while instance methods
 * work out and act on the current block state. buildStatus is the core: it gets the shared
 * LorreVel store through getGateStore, reads usage (reused for one second per state key) and ranks
 * schedule, parent pause, daily limit, quiz, penalty and preparation into one GateState.
 * showReasonScreen turns that reason into an activity start. applyIfExpected applies a quiz result
 * only if its round is still current. Lazily built singletons and the usage cache are shared by
 * every instance.
 */
package app.lorrevel.ui2

import android.app.ActivityOptions
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.CompatibleChildHomeActivity
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.RuleBlockActivity
import app.usage.UsageRepository
import cn.zilvbaoapp.android.R
import hooks.ContextHook
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.time.DayOfWeek
import java.util.regex.Pattern
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import app.lorrevel.ui2.AppVisit as UnlockGrant
import app.lorrevel.ui2.ScratchpadHost as ImagePreviewOverlay

class LorreVelHelper {
    companion object {
        /**
         * Passed by showReasonScreen to launchHome for the preparation and schedule screens.
         */
        @JvmField val defaultInstance = LorreVelHelper()

        /**
         * The instance launchForReason uses to show a block screen.
         */
        @JvmField val sharedInstance = LorreVelHelper()

        val spareInstance = LorreVelHelper()

        // Usage snapshot of the last buildStatus call, reused for up to one second while its key is unchanged.
        var cachedState: UsageSnapshot? = null
        var cachedStateKey: String = ""
        /**
         * Elapsed-realtime stamp of cachedState; -1 means nothing has been cached yet, so the
         * first buildStatus call always computes.
         */
        var cachedStateTime: Long = -1L

        /**
         * Single active grant, checked and cleared by isGrantValid; at most one package holds a
         * grant at a time.
         */
        var unlockGrant: UnlockGrant? = null

        /**
         * Builds a disabled starter config with one question of each of the choice, multi and
         * blank types and an empty package list. When an image id is given, the first question's
         * text points at that image and the id is stored as its image. The choice answer "B" picks
         * the second option and "AC" picks the first and third, which is the letter scheme
         * validateQuestions enforces.
         */
        @JvmStatic
        fun buildSampleConfig(imageId: String?): JSONObject {
            val question1 = QuizQuestion(
                "sample-1",
                if (imageId == null) {
                    "集合 A 是 {2, 3}，集合 B 是 {3, 4}。哪个数同时属于两个集合？"
                } else {
                    "图中哪个数同时属于两个集合？"
                },
                listOf("2", "3", "4", "5"),
                "B",
                "choice",
                imageId.orEmpty(),
                emptyList<String>(),
                0
            )
            val question2 = QuizQuestion(
                "sample-2",
                "下面哪些词语描写的是春天？",
                listOf("春暖花开", "大雪纷飞", "鸟语花香", "冰天雪地"),
                "AC",
                "multi",
                "",
                emptyList<String>(),
                0
            )
            val question3 = QuizQuestion(
                "sample-3",
                "用小写字母填空：I ___ a student.",
                emptyList<String>(),
                "am",
                "blank",
                "",
                listOf("am"),
                0
            )
            val questions = listOf(question1, question2, question3)
            // Settings JSON plus bookkeeping: revision 1, cursor 0, no carried time, and
            // resumeSince set to the current wall-clock time.
            return GateSettings(5, 30, -1).toJson()
                .put("enabled", false)
                .put("resumeSince", System.currentTimeMillis())
                .put("carriedMillis", 0)
                .put("revision", 1)
                .put("cursor", 0)
                .put("packages", JSONArray())
                .put("questions", JSONArray(questions.map(QuizQuestion::toJson)))
        }

        /**
         * Throws IllegalArgumentException with a message naming the 1-based question number on the
         * first rule a question breaks, so it either accepts the whole bank or reports one error.
         */
        @JvmStatic
        fun validateQuestions(questions: JSONArray, allowEmpty: Boolean) {
            // An empty bank passes only when allowEmpty is true; otherwise the next require
            // rejects it.
            if (allowEmpty && questions.length() == 0) return
            require(questions.length() > 0) { "题库须至少包含一道题" }
            val ids = mutableSetOf<String>()
            for (index in 0 until questions.length()) {
                val question = questions.getJSONObject(index)
                val parsed = parseQuestion(question)
                with(parsed) {
                    // The && short-circuits, so ids.add runs only for a non-empty id under 81
                    // characters, and a second question with the same id makes add return false.
                    require(id.isNotEmpty() && id.length < 81 && ids.add(id)) { "第 ${index + 1} 题 ID 为空或重复" }
                    require(originMistakeId.length <= 80) { "第 ${index + 1} 题来源标识无效" }
                    require(type in setOf("choice", "multi", "blank", "short-answer", "image-set")) { "第 ${index + 1} 题题型无效" }
                    require(image.isEmpty() || isKnownImage(image)) { "第 ${index + 1} 题图片标识无效" }
                    val publicItems = content
                    if (publicItems != null) {
                        val stem = publicItems.stem
                        val solution = publicItems.solution as List<QuestionPart>
                        val topics = listOf(stem, solution) + publicItems.options as List<List<QuestionPart>>
                        // The 32-image cap covers stem, solution and every option together, not
                        // each part on its own.
                        require(topics.sumOf { item -> item.count { entry -> entry is ImageItem } } <= 32) { "题目最多支持 32 张配图" }
                        require(stem.plainText().length <= 500 && solution.plainText().length <= 4000) { "题目或解析的文字超出长度限制" }
                        require(type != "image-set" || stem.all { it is ImageItem }) { "一图多题的题干只接受图片" }
                        val catalogId = publicItems.catalogId
                        require(catalogId.isEmpty() || Pattern.compile("[A-Za-z0-9_-]{1,80}").matcher(catalogId).matches()) { "公共题库来源标识无效" }
                        // A topic of up to 200 characters is allowed only when a catalog id is
                        // also set.
                        require(
                            publicItems.catalogTopic.length <= 200 &&
                                (publicItems.catalogTopic.isEmpty() || catalogId.length > 0)
                        ) { "公共题库知识点无效" }
                        // A version must be exactly 64 lowercase hex characters and also needs a
                        // catalog id.
                        require(
                            publicItems.catalogVersion.isEmpty() ||
                                (catalogId.isNotEmpty() && Pattern.compile("[0-9a-f]{64}").matcher(publicItems.catalogVersion).matches())
                        ) { "公共题库版本无效" }
                        require(publicItems.scoring == null || (type == "blank")) { "当前题型不支持填空判分规则" }
                    }
                    // Image-set questions carry everything in the image and rely on AI grading, so
                    // text, options and typed answers must be empty apart from a short reference
                    // answer.
                    if (isImageSet) {
                        require(image.isNotEmpty()) { "第 ${index + 1} 题「一图多题」必须添加配图" }
                        require(aiGrade) { "第 ${index + 1} 题「一图多题」必须开启 AI 判题" }
                        require(text.isEmpty() && options.isEmpty() && answers.isEmpty() && answer.length <= 200) { "第 ${index + 1} 题「一图多题」只接受配图和最多 200 字的参考答案" }
                    } else {
                        require(text.isNotBlank() || image.isNotEmpty()) { "第 ${index + 1} 题须有文字或图片，文字最多 500 字" }
                        require(text.length <= 500) { "第 ${index + 1} 题须有文字或图片，文字最多 500 字" }
                        if (needsTypedAnswer()) {
                            val providedItems = publicItems?.options
                            require(providedItems == null || providedItems.isEmpty()) { "第 ${index + 1} 题不支持选项" }
                            // A question with no answer list falls back to its single answer
                            // string, so ["am"] and answer "am" are checked the same way: one
                            // entry, not blank, 2 characters joined.
                            val answers = (answers as List<String>).ifEmpty { listOf(answer) }
                            // With AI grading an empty reference answer is allowed.
                            if (!aiGrade || answers != listOf("")) {
                                require(answers.size in 1..20 && answers.none(String::isBlank) && answers.joinToString("\n").length <= 200) {
                                    "第 ${index + 1} 题须有 1–20 个可接受答案，总计最多 200 字"
                                }
                            }
                        } else {
                            require(optionParts.size in 2..26) { "第 ${index + 1} 题须有 2–26 个非空选项" }
                            require((optionParts as List<List<QuestionPart>>).all { item -> item.plainText().length <= 1000 && (!item.plainText().isBlank() || item.imageItems().isNotEmpty()) }) { "第 ${index + 1} 题须有 2–26 个非空选项" }
                            // Letters run from 'A' to the option count, so 4 options give 'D'.
                            val lastOption = ('A'.code + options.size - 1).toChar()
                            // With AI grading the correct option may be left empty.
                            if (!aiGrade || answer.isNotEmpty()) {
                                // For multi, "AC" with 4 options passes: length 2 is in 2..4, both
                                // letters are in A..D and they are distinct; "AA" fails the
                                // distinct-letter test.
                                if (type == "multi") require(answer.length in 2..options.size && answer.all { it in 'A'..lastOption } && answer.toSet().size == answer.length) { "第 ${index + 1} 题须有至少两个不同的正确选项" }
                                else require(answer.length == 1 && answer[0] in 'A'..lastOption) { "第 ${index + 1} 题缺少正确答案" }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Returns format, width and height by reading only the header, without decoding pixels.
         * Any input that is neither of the two accepted formats, or is cut short, throws.
         */
        @JvmStatic
        fun readImageSize(bytes: ByteArray): Triple<String, Int, Int> {
            // The PNG branch reads width and height as big-endian ints at offsets 16 and 20, just
            // after the IHDR tag, which is why 33 bytes are required.
            if (bytes.take(8).toByteArray().contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))) {
                require(bytes.size >= 33 && String(bytes.copyOfRange(12, 16)) == "IHDR") { "PNG 文件无效" }
                return Triple("png", readBigEndianInt(bytes, 16), readBigEndianInt(bytes, 20))
            }
            // Anything that is not PNG must start with the two JPEG start bytes, otherwise it is
            // rejected as an unsupported format.
            require(bytes.size >= 2 && (bytes[0].toInt() and 0xff) == 0xff && (bytes[1].toInt() and 0xff) == 0xd8) { "仅支持 JPG、PNG 图片" }
            var offset = 2
            // Walks the JPEG segments one at a time until a frame header is found; each step lands
            // on the next segment's 0xff lead byte.
            while (offset + 3 < bytes.size) {
                require((bytes[offset].toInt() and 0xff) == 0xff) { "JPEG 文件无效" }
                // Skips fill bytes, since a marker may be preceded by any number of 0xff bytes.
                while (offset < bytes.size && (bytes[offset].toInt() and 0xff) == 0xff) offset++
                require(offset < bytes.size) { "JPEG 文件不完整" }
                val marker = bytes[offset].toInt() and 0xff
                var next = offset + 1
                // RSTn, SOI, EOI and TEM markers carry no length field.
                if (marker !in 208..217 && marker != 1) {
                    require(offset + 2 < bytes.size) { "JPEG 文件不完整" }
                    // The length is big-endian and counts its own two bytes but not the marker, so
                    // next moves from the byte after the marker past the whole segment.
                    val segmentLength = ((bytes[next].toInt() and 0xff) shl 8) or (bytes[offset + 2].toInt() and 0xff)
                    require(segmentLength >= 2 && next + segmentLength <= bytes.size) { "JPEG 文件不完整" }
                    next += segmentLength
                    // SOF0, SOF1 and SOF2 hold the frame size.
                    if (marker in setOf(192, 193, 194)) {
                        require(segmentLength >= 8) { "JPEG 尺寸无效" }
                        // Within the frame segment, offset+3 holds the sample precision,
                        // offset+4..5 the height and offset+6..7 the width, so height is read
                        // before width.
                        val width = ((bytes[offset + 6].toInt() and 0xff) shl 8) or (bytes[offset + 7].toInt() and 0xff)
                        val height = ((bytes[offset + 4].toInt() and 0xff) shl 8) or (bytes[offset + 5].toInt() and 0xff)
                        return Triple("jpg", width, height)
                    }
                }
                offset = next
            }
            // Reached when the data ends before any frame header, for example a file cut off after
            // its metadata segments.
            throw IllegalStateException("无法读取 JPEG 尺寸")
        }

        /**
         * Reads two hex digits per byte, so "0aff" becomes [10, -1]; an odd-length input leaves a
         * one-digit last chunk, and non-hex text throws NumberFormatException.
         */
        @JvmStatic
        fun hexToBytes(value: String): ByteArray = value.windowed(2, 2, true).map { text -> text.toInt(16).toByte() }.toByteArray()

        /**
         * Eases out past the target and settles back: 0.5 gives about 1.088, which goes beyond 1
         * before returning to exactly 1 at the end. Inputs outside 0..1 are clamped to the end
         * values.
         */
        @JvmStatic
        fun easeOutBack(progress: Float): Float = when {
            progress <= 0f -> 0f
            progress >= 1f -> 1f
            else -> {
                val base = progress - 1f
                val paramC3 = 1.70158f
                val paramC1 = 1f + paramC3
                paramC3 * base * base + (paramC1 * base * base * base + 1f)
            }
        }

        /**
         * Each element must be a two-int array [start, end] that becomes one TimeWindow; a
         * malformed entry throws JSONException.
         */
        fun parseDailyWindows(windows: JSONArray): ArrayList<TimeWindow> {
            val count = windows.length()
            val result = ArrayList<TimeWindow>(count)
            for (index in 0 until count) {
                val window = windows.getJSONArray(index)
                result.add(TimeWindow(window.getInt(0), window.getInt(1)))
            }
            return result
        }

        /**
         * Derives a 32-byte PBKDF2-HMAC-SHA256 key with 120000 iterations and returns the raw
         * bytes, not hex; clearPassword in finally wipes the spec's copy of the PIN even if
         * derivation throws.
         */
        fun pbkdf2Hex(pin: String, salt: ByteArray): ByteArray {
            val pbeKeySpec = PBEKeySpec(pin.toCharArray(), salt, 120000, 256)
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pbeKeySpec).encoded
            } finally {
                pbeKeySpec.clearPassword()
            }
        }

        /**
         * Joins four bytes most-significant first: 00 00 01 2C gives 300.
         */
        fun readBigEndianInt(data: ByteArray, offset: Int): Int =
            ((data[offset].toInt() and 0xff) shl 24) or
                ((data[offset + 1].toInt() and 0xff) shl 16) or
                ((data[offset + 2].toInt() and 0xff) shl 8) or
                (data[offset + 3].toInt() and 0xff)

        /**
         * Cubic ease-out with no clamping: 0.5 gives 0.875, and inputs outside 0..1 go beyond the
         * 0..1 range.
         */
        @JvmStatic
        fun easeOutCubic(progress: Float): Float = 1f - (1f - progress) * (1f - progress) * (1f - progress)

        /**
         * Throws ClassCastException if the application is not MainApplication or its provider
         * value is not a ChildModeController.
         */
        fun getAppGraph(context: Context): ChildModeController = (context.applicationContext as MainApplication).repositoryProvider.value as ChildModeController

        /**
         * Picks the home screen that matches the current child-mode state, attaches the optional
         * return hint, quiz and feedback extras, and starts it. Where allowed it starts the screen
         * in lock task mode first.
         */
        @JvmStatic
        fun launchHome(helper: LorreVelHelper, context: Context, returnHint: TriggerKind? = null, appAnswerFeedback: EarlyAnswerFeedback? = null, openApps: Boolean = false, openQuiz: Boolean = false, lockIfAllowed: Boolean = false) {
            val controller = getAppGraph(context)
            // Order matters: an active lock task wins over an active child home, which wins over
            // the session checks below.
            val graph = if (controller.isGranted() && controller.isLockTaskActive()) {
                Intent(context, ChildHomeActivity::class.java)
            } else if (controller.isGranted() && controller.isChildHomeActive()) {
                Intent(context, CompatibleChildHomeActivity::class.java)
            } else {
                val activeOrNull = if (controller.isGranted()) controller.store.getSession() else null
                // Sends a HOME intent limited to this package only when the session is a plain one
                // and this app's launcher is the device's home launcher; otherwise the entry
                // component is named by class string.
                if (activeOrNull != null && !activeOrNull.compatible && !activeOrNull.systemGestures && !activeOrNull.overview && controller.devicePolicy.homeLauncher == controller.devicePolicy.launcherComponent) {
                    Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME").setPackage(context.packageName)
                } else if (controller.isGranted()) {
                    Intent().setComponent(ComponentName(context, "app.velbetra.android.lorrevel.ChildHomeEntry"))
                } else {
                    Intent(context, ChildHomeActivity::class.java)
                }
            }
            if (returnHint != null) {
                graph.putExtra("lorrevel.returnHint", returnHint.name)
            }
            if (openApps) {
                graph.putExtra("lorrevel.openApps", true)
            }
            if (openQuiz) {
                graph.putExtra("lorrevel.openQuiz", true)
            }
            if (appAnswerFeedback != null) {
                graph.putExtra(
                    "lorrevel.earlyAnswerFeedback",
                    Bundle().apply {
                        putString("day", appAnswerFeedback.day.toString())
                        putString("id", appAnswerFeedback.questionId)
                        putInt("number", appAnswerFeedback.number)
                        putBoolean("correct", appAnswerFeedback.correct)
                        putBoolean("review", appAnswerFeedback.queuedForReview)
                    }
                )
            }
            // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP brings an
            // existing home screen to the front instead of stacking a new one.
            graph.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Start in lock task mode when allowed; fall back to a plain start if that fails.
            if (lockIfAllowed && controller.isGranted() && controller.statusMessage.isEmpty() && !controller.isLockTaskActive() && Build.VERSION.SDK_INT >= 28 && !(context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != false) && context.getSystemService(DevicePolicyManager::class.java)?.isLockTaskPermitted(context.packageName) == true && runCatching {
                    context.startActivity(graph, ActivityOptions.makeBasic().setLockTaskEnabled(true).toBundle())
                }.isSuccess
            ) {
                return
            }
            context.startActivity(graph)
        }

        /**
         * The mistake id reaches lockedOrientation only for QUIZ; for every other reason it gets
         * null.
         */
        @JvmStatic
        fun launchForReason(context: Context, reason: BlockReason, mistakeId: String? = null) {
            sharedInstance.showReasonScreen(context, reason, mistakeId, lockedOrientation(context, if (reason == BlockReason.QUIZ) mistakeId else null))
        }

        /**
         * Looks up the mode whose stored value equals the code; an unknown code throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun findPlayUnlock(code: String): UnlockMode = UnlockMode.entries.firstOrNull { mode -> mode.value == code } ?: throw IllegalArgumentException("可玩条件无效")

        /**
         * Returns (salt hex, hash hex) for a new admin PIN: 16 random salt bytes give 32 hex
         * characters and the 32-byte key gives 64.
         */
        @JvmStatic
        fun createAdminPinRecord(pin: String): Pair<String, String> {
            // isBlank rejects a PIN of only whitespace, for example six spaces, that the length
            // check alone would accept.
            require(pin.length in 6..64 && !pin.isBlank()) { "管理密码须为 6–64 位" }
            val salt = ByteArray(16).also { value ->
                SecureRandom().nextBytes(value)
            }
            return Pair(
                salt.joinToString("") { byte -> "%02x".format(byte.toInt() and 255) },
                pbkdf2Hex(pin, salt).joinToString("") { byte -> "%02x".format(byte.toInt() and 255) }
            )
        }

        /**
         * Turns a stored schedule object into ManualRules, or builds rules from the fallback week
         * when nothing is stored.
         */
        @JvmStatic
        fun parseWeekSchedule(structure: JSONObject?, fallback: WeekSchedule): ManualRules {
            if (structure == null) {
                // With no stored structure, Monday's windows are used as the daily windows only if
                // every day of the week has the same list; any difference falls back to all day.
                var windows = fallback.windowsFor(DayOfWeek.MONDAY)
                if (DayOfWeek.values().any { day -> fallback.windowsFor(day) != windows }) {
                    windows = listOf(TimeWindow.ALL_DAY)
                }
                return ManualRules(windows, JSONObject()).withSchedule(fallback)
            }
            // The "weekdays" key is required; its absence throws JSONException.
            val rawSchedule = structure.getJSONObject("weekdays")
            val tree = rawSchedule
                .keys()
                .asSequence()
                .mapNotNull { key -> rawSchedule.getJSONObject(key).optJSONObject("settings") }
                .any { window -> window.has("requireAllCorrect") }
            // Older settings stored "requireAllCorrect"; migrate it to "playUnlock" on a copy.
            val weekdays = if (tree) JSONObject(rawSchedule.toString()).also { copy ->
                copy.keys().forEach { key ->
                    val dayPolicy = copy.getJSONObject(key).optJSONObject("settings") ?: return@forEach
                    // The old key is always removed from the copy; a non-boolean value is dropped
                    // without being migrated.
                    val root = dayPolicy.remove("requireAllCorrect") as? Boolean
                    // An existing playUnlock wins over the old flag; otherwise true maps to ALL
                    // and false to NONE.
                    if (root != null && !dayPolicy.has("playUnlock")) {
                        dayPolicy.put("playUnlock", (if (root) UnlockMode.ALL else UnlockMode.NONE).value)
                    }
                }
            } else rawSchedule
            return ManualRules(parseDailyWindows(structure.getJSONArray("dailyWindows")), weekdays)
        }

        /**
         * Finds every match anywhere in the text, unlike isKnownImage, which needs the whole
         * string to match; the set removes repeats.
         */
        fun findImageIds(text: String): Set<String> = ImageCache.IMAGE_NAME_PATTERN.findAll(text).map { match -> match.value }.toSet()

        @JvmStatic
        fun applyHintMargins(activity: ChildHomeActivity, params: FrameLayout.LayoutParams, hint: LinearLayout, insets: WindowInsetsCompat?) {
            val bars = insets?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val left = activity.dp(16) + (bars?.left ?: 0)
            val right = activity.dp(16) + (bars?.right ?: 0)
            val bottom = activity.dp(126) + (bars?.bottom ?: 0)
            // Only touches the params when a margin changed, so repeated inset callbacks do not
            // trigger needless layouts.
            if (left != params.leftMargin || right != params.rightMargin || bottom != params.bottomMargin) {
                params.setMargins(left, 0, right, bottom)
                // A layout request is only useful once the hint is attached; before that the
                // params are picked up by addView.
                if (hint.parent != null) {
                    hint.requestLayout()
                }
            }
        }

        /**
         * Shows or removes the first-visit hint, found through its tag. It is shown only once and
         * only while no packages have been added.
         */
        fun showFirstVisitHint(activity: ChildHomeActivity, show: Boolean) {
            val content = activity.findViewById<View>(android.R.id.content) as? FrameLayout ?: return
            if (!show) {
                val existing = content.findViewWithTag<View>("lamu-first-visit")
                if (existing != null) {
                    content.removeView(existing)
                }
                return
            }
            // No hint when packages already exist, the "apps" preference is already set, or a hint
            // is already on screen.
            if (LorreVel.helper.getGateStore(activity).allPackagesOrdered().isNotEmpty() ||
                activity.getSharedPreferences("lorrevel-first-visit-hints", Context.MODE_PRIVATE).getBoolean("apps", false) ||
                content.findViewWithTag<View>("lamu-first-visit") != null
            ) {
                return
            }
            val hint = LinearLayout(activity)
            hint.tag = "lamu-first-visit"
            hint.gravity = Gravity.CENTER_VERTICAL
            hint.setPadding(activity.dp(4), activity.dp(5), activity.dp(12), activity.dp(5))
            hint.background = GateActivityBase.roundedBackground(activity, ColorPalette.surface, 20, ColorPalette.outline, 8)
            // Starts invisible so the posted runnable can fade it in.
            hint.alpha = 0f
            GateActivityBase.applyShadow(activity, hint, 5)
            val mascot = ImageView(activity)
            mascot.setImageResource(R.drawable.zlb_lamu_2)
            mascot.scaleType = ImageView.ScaleType.FIT_CENTER
            mascot.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            hint.addView(mascot, LinearLayout.LayoutParams(activity.dp(58), activity.dp(58)))
            val label = activity.addBodyText(
                hint,
                "在这里添加孩子可以用的 App。添加后，记得点「APP启动检查」，确认能正常打开。",
                14,
                ColorPalette.textPrimary
            )
            // Zero width with weight 1 lets the label take the space left beside the 58 dp mascot
            // and wrap its text.
            val labelParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            labelParams.marginStart = activity.dp(6)
            label.layoutParams = labelParams
            // The polite live region makes screen readers announce the hint when it appears.
            label.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START)
            applyHintMargins(activity, params, hint, ViewCompat.getRootWindowInsets(content))
            // Re-applies the margins whenever insets change, for example on rotation or when the
            // navigation bar changes.
            ViewCompat.setOnApplyWindowInsetsListener(hint) { _, insets ->
                applyHintMargins(activity, params, hint, insets)
                insets
            }
            val dismiss = Runnable { content.removeView(hint) }
            // Tapping fades the hint out and then removes it.
            hint.setOnClickListener { hint.animate().alpha(0f).withEndAction(dismiss) }
            content.addView(hint, params)
            // Fades it in once and sets the "apps" preference; it leaves after 10 s.
            hint.post(FirstVisitHintRunnable(hint, activity, app.quiz.tasks.DispatchTask(4, content, hint), hint))
        }

        /**
         * Maps value into start..end as a 0..1 ratio, and with down applies smoothstep: value 15
         * between 10 and 20 gives 0.5 either way, while a ratio of 0.25 gives 0.15625 with down.
         */
        @JvmStatic
        fun progressEase(value: Float, start: Float, end: Float, down: Boolean): Float = ((value - start) / (end - start)).coerceIn(0f, 1f).let { ratio -> if (down) ratio * ratio * (3f - 2f * ratio) else ratio }

        /**
         * The whole id must match the image-name pattern.
         */
        @JvmStatic
        fun isKnownImage(imageId: String): Boolean = ImageCache.IMAGE_NAME_PATTERN.matches(imageId)
    }

    /**
     * A grant counts only while its revision equals generation and elapsed realtime is before its
     * expiry; a grant that is still current but for another package returns false and is kept.
     */
    @Synchronized
    fun isGrantValid(pkg: String, generation: Long): Boolean {
        val grant = unlockGrant ?: return false
        if (grant.revision == generation && SystemClock.elapsedRealtime() < grant.expires) {
            return grant.pkg == pkg
        }
        // A stale or out-of-date grant is cleared so later checks fail fast.
        unlockGrant = null
        return false
    }

    /**
     * Applies a quiz result only if the round it was answered for is still the expected one,
     * checked once against a fresh status and again under the store lock. It returns false,
     * changing nothing, if the state moved on.
     */
    @Synchronized
    fun applyIfExpected(context: Context, expectedRound: RoundChoice, passed: Boolean): Boolean {
        val expectedStatus: GateState = buildStatus(context)
        if (expectedStatus.roundChoice == expectedRound) {
            val store = LorreVel.helper.getGateStore(context)
            val totalRemaining = expectedStatus.totalRemaining
            val usage = expectedStatus.usage
            synchronized(store) {
                // The second check inside the store lock closes the gap between buildStatus and
                // the update, when another thread could have changed the round.
                if (store.remainingRoundSize(totalRemaining) == expectedRound) {
                    store.updateState(MistakeSyncFunction(passed, expectedRound, store, usage))
                    return true
                }
            }
        }
        return false
    }

    /**
     * Double-checked lazy singleton: the first call creates the overlay and every later call
     * returns the same object.
     */
    fun getSessionCache(context: Context): ImagePreviewOverlay = ImagePreviewOverlay.instance ?: synchronized(this) {
        ImagePreviewOverlay.instance ?: ImagePreviewOverlay(context).also { dictionary ->
            ImagePreviewOverlay.instance = dictionary
        }
    }

    /**
     * Double-checked lazy creation of the shared store, built on the application context so no
     * activity is retained.
     */
    fun getGateStore(context: Context): LorreVel = LorreVel.instance ?: synchronized(this) {
        // The boot count is read before the inner null check; a failed read gives -1.
        val bootCount = runCatching { Settings.Global.getInt(context.applicationContext.contentResolver, "boot_count") }.getOrDefault(-1)
        LorreVel.instance ?: run {
            val appContext = context.applicationContext
            val usageRepository = UsageRepository(appContext)
            val packageQuery = PackageQuery(appContext)
            val gate = LorreVel(
                File(appContext.filesDir, "lorrevel"),
                ValueHolder(bootCount),
                PackageFilter(usageRepository, packageQuery, appContext),
                StarterSetLoader(appContext, 1),
                ContextHook(4, appContext)
            )
            val childStore = getAppGraph(context).store
            // The child store's free packages are read under its own lock before the gate's lock
            // is taken.
            val allowList = synchronized(childStore) { readStringSet("freePackages", childStore.state as JSONObject) }
            // Carry the child mode's free packages over once.
            synchronized(gate) {
                // Copies only when the gate has no "freePackages" key yet, so an existing list,
                // even an empty one, is never overwritten.
                if (allowList.isNotEmpty() && !gate.state.has("freePackages")) {
                    gate.updateState { (it as JSONObject).put("freePackages", JSONArray(allowList)) }
                }
            }
            // Published only after the migration, so other callers never see a store without the
            // carried-over packages.
            LorreVel.instance = gate
            gate
        }
    }

    /**
     * Works out what should block the child right now and returns it with the usage, the round
     * timer, the quota left, the penalty and the early progress. It throws IllegalStateException
     * when usage access has been revoked while monitoring is on.
     */
    @Synchronized
    fun buildStatus(context: Context): GateState {
        val parserPrint: LorreVel = LorreVel.helper.getGateStore(context)
        if (getAppGraph(context).isGranted() || parserPrint.isPhoneMonitoring()) {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            check(appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) == AppOpsManager.MODE_ALLOWED) { "使用情况访问已失效，请家长重新授权" }
        }
        parserPrint.refreshDay()
        val snapshot = parserPrint.getUsageSnapshot()
        // A stored usage snapshot skips quota calculation: the reason is NONE with no packages and
        // DAILY_LIMIT otherwise.
        if (snapshot != null) {
            val reason = if (parserPrint.getPackages().isEmpty()) BlockReason.NONE else BlockReason.DAILY_LIMIT
            return GateState(reason, snapshot, null, 0L, parserPrint.getPenaltyRemaining(), null, false, null)
        }
        val isEnabled: Boolean = parserPrint.isEnabled()
        val quotaBase: Long = parserPrint.getQuotaFloor()
        val quotaRevision: Long = synchronized(parserPrint) { parserPrint.state.optLong("quotaRevision", 0L) }
        val quotaSince = parserPrint.getQuotaSinceTime()
        val optLong: Long = synchronized(parserPrint) {
            parserPrint.refreshDay()
            parserPrint.state.optLong("quotaCarried", 0L)
        }
        // The key joins every input the usage depends on, so a change to any of them forces a
        // fresh calculation within the one-second window.
        val stateKey = "$isEnabled:$quotaBase:$quotaRevision:$quotaSince:$optLong:${parserPrint.getPackages().hashCode()}"
        val on = SystemClock.elapsedRealtime()
        val usage: UsageSnapshot
        if (stateKey == cachedStateKey && cachedStateTime >= 0L && on - cachedStateTime < 1000L) {
            usage = cachedState!!
        } else {
            usage = QuotaCalculator(context, parserPrint).computeUsage()
            cachedState = usage
            cachedStateKey = stateKey
            cachedStateTime = on
        }
        val settings: GateSettings = parserPrint.currentSettings()
        val roundMillis: Long? = parserPrint.remainingQuizDelay(usage.roundMillis)
        val configLimit: Long? = parserPrint.quotaRemaining()
        // The quota left is never negative: a 600000 ms quota with 700000 ms used gives 0.
        val reducedLimit: Long? = configLimit?.minus(usage.totalMillis)?.coerceAtLeast(0L)
        val withQuota: Boolean = parserPrint.isEnabled() && parserPrint.getPackages().isNotEmpty()
        val ready: Boolean = withQuota && parserPrint.isOutsideScheduledWindows()
        val remainingPenalty: Long = parserPrint.getPenaltyRemaining()
        val withPenalty: Boolean = withQuota && parserPrint.getParentPauseRemaining() > 0L
        val energyProgress: EnergyProgress? = if (withQuota) parserPrint.getEarlyProgress(settings) else null
        val hasPending: Boolean = energyProgress != null
        // The last argument allows a quiz to start only when quota rules apply and no schedule,
        // parent pause or penalty is active.
        val canStart: Boolean = parserPrint.maybeStartQuiz(roundMillis, reducedLimit, withQuota && !ready && !withPenalty && remainingPenalty == 0L)
        // When the round timer has reached zero but nothing blocks, nothing is pending, no quiz
        // starts, quota is left and no quiz return is waiting, the current round revision is
        // checked again.
        if (withQuota && !ready && !withPenalty && !hasPending && !canStart && remainingPenalty == 0L && (reducedLimit == null || reducedLimit != 0L) && roundMillis != null && roundMillis == 0L && !parserPrint.hasPendingReturn()) parserPrint.validateRoundRevision(parserPrint.getRoundRevision())
        // Priority runs top to bottom: schedule, then parent pause, then daily limit, then quiz,
        // then the fallback chain.
        val blockReason = when {
            ready -> BlockReason.SCHEDULE
            withPenalty -> BlockReason.PARENT_PAUSE
            // In "study" mode with the limit reached and no quiz able to start, this arm is
            // skipped; the fallback still gives DAILY_LIMIT unless early progress is pending.
            withQuota && reducedLimit != null && reducedLimit == 0L && (canStart || parserPrint.getQuickModeOrManual() != "study") && remainingPenalty == 0L -> BlockReason.DAILY_LIMIT
            canStart && withQuota && remainingPenalty == 0L && (reducedLimit == null || reducedLimit != 0L) -> BlockReason.QUIZ
            else -> {
                val limitReached = reducedLimit != null && reducedLimit == 0L
                val penalized = remainingPenalty > 0L
                val hasQuestion = roundMillis != null && parserPrint.getPendingQuestion() != null
                when {
                    !withQuota -> BlockReason.NONE
                    hasPending -> if (penalized) BlockReason.PENALTY else BlockReason.PREPARE
                    limitReached -> BlockReason.DAILY_LIMIT
                    // A penalty blocks unless the settings allow answering during a penalty and a
                    // question is actually waiting.
                    penalized && (!settings.answerDuringPenalty || !hasQuestion) -> BlockReason.PENALTY
                    hasQuestion -> BlockReason.QUIZ
                    else -> BlockReason.NONE
                }
            }
        }
        // A round choice exists only for QUIZ, so the canStart flag passed next is true only when
        // a quiz can start but QUIZ was not chosen.
        val roundChoice: RoundChoice? = if (blockReason == BlockReason.QUIZ) parserPrint.remainingRoundSize(reducedLimit) else null
        return GateState(blockReason, usage, roundMillis, reducedLimit, remainingPenalty, roundChoice, canStart && roundChoice == null, energyProgress)
    }

    /**
     * Starts the screen for the given reason; NONE starts nothing. When child mode is granted
     * outside lock task, the gate is first updated with a fresh status.
     */
    fun showReasonScreen(context: Context, reason: BlockReason, mistakeId: String?, clarifyPassesToReview: Int) {
        val controller = getAppGraph(context)
        if (controller.isGranted() && !controller.isLockTaskActive()) {
            controller.applyGate(buildStatus(context))
        }
        when (reason) {
            BlockReason.NONE -> {
            }
            BlockReason.QUIZ -> {
                // SINGLE_TOP with CLEAR_TOP reuses a quiz screen that is already open instead of
                // stacking a second one.
                val intent = Intent(context, QuizActivity::class.java).putExtra("timed-return-package", mistakeId).putExtra("timed-display-orientation", clarifyPassesToReview).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                if (Build.VERSION.SDK_INT >= 28 && getAppGraph(context).isLockEnforced()) {
                    context.startActivity(intent, ActivityOptions.makeBasic().setLockTaskEnabled(true).toBundle())
                } else {
                    context.startActivity(intent)
                }
            }
            BlockReason.PREPARE -> {
                launchHome(defaultInstance, context, openQuiz = true)
            }
            BlockReason.SCHEDULE -> {
                launchHome(defaultInstance, context, TriggerKind.SCHEDULE)
            }
            BlockReason.DAILY_LIMIT, BlockReason.PARENT_PAUSE, BlockReason.PENALTY -> {
                // The same block screen serves all three reasons; "rest-only" is true only for
                // PENALTY.
                context.startActivity(Intent(context, RuleBlockActivity::class.java).putExtra("rest-only", reason == BlockReason.PENALTY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            }
        }
    }

    /**
     * Uses the child home when child mode is granted, and the system home otherwise.
     */
    fun goHome(context: Context) {
        if (getAppGraph(context).isGranted()) {
            launchHome(this, context)
        } else {
            context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** A quiz kept to come back to after the screen is turned on and unlocked (QuizActivity.rememberPendingReturn). */
private fun LorreVel.hasPendingReturn(): Boolean = QuizActivity.pendingReturn != null
