/*
 * Provides top-level helpers for the quiz and blocking screens. They build views (rich question
 * text with inline images, a question reference card, the round-choice panel, icon buttons and
 * rounded backgrounds) and parse JSON into question, schedule, sync-table and bank-operation
 * models. They also record answers in a per-day study journal inside a state JSONObject, stored as
 * "studyAnswerJournal", then the ISO day, then the SHA-256 question fingerprint, then an entry;
 * recordStudyAnswer writes this layout and studyJournalQuestions reads it. Resuming a timed quiz
 * after unlock works through the shared QuizActivity.pendingReturn record: armResumeDeadline
 * stamps a deadline, canResumeTimedQuiz checks it, and resumeTimedQuizAfterUnlock clears it,
 * relaunches, and restores it if the launch throws.
 */
@file:JvmName("Dialogs")

package app.lorrevel.ui2

import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.IBinder
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Size
import android.util.SizeF
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.RuleBlockActivity

import monitor.PressFeedbackListener

import cn.zilvbaoapp.android.R

import java.io.Serializable
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import app.lorrevel.ui2.BankMark as SyncMark
import app.lorrevel.ui2.GateState as GateEffect
import app.lorrevel.ui2.PendingBank as SyncTable
import app.lorrevel.ui2.PrivateBankPendingRow as SyncRow
import app.lorrevel.ui2.PrivateBankRow as IndexedQuestion
import app.lorrevel.ui2.RemoteBankCommand as BankOperation
import app.lorrevel.ui2.TimeWindow as TimeRange
import app.lorrevel.ui2.UnlockTarget as PendingReturn
import app.lorrevel.ui2.WeekSchedule as WeeklySchedule

/**
 * Builds a spannable only when at least one block is an image; text-only lists fall through to
 * plainText. Each image is scaled to fit within 58% of the screen width and 156dp of height, and
 * is never enlarged.
 */
fun renderBlocks(context: Context, images: ImageCache, blocks: List<QuestionPart>): CharSequence {
    if (blocks.any { it is ImageItem }) {
        val metrics = context.resources.displayMetrics
        // Example: a 1080px-wide screen gives round(626.4) = 626px. At density 3, the height limit
        // is 468px.
        val maxWidth = (metrics.widthPixels * 0.58).roundToInt()
        val maxHeight = (156 * metrics.density).roundToInt()
        val builder = SpannableStringBuilder()
        for (block in blocks) {
            // A newline goes before every block except the first, so text and images never share a
            // line.
            if (builder.isNotEmpty()) builder.append('\n')
            when (block) {
                is TextValue -> builder.append(block.value)
                is ImageItem -> {
                    // Any failure inside this block, such as a missing file, zero bounds or a null
                    // decode, ends as null and falls back to the placeholder message.
                    val drawable = runCatching {
                        val path = images.fileFor(block.id).absolutePath
                        val options = BitmapFactory.Options()
                        // A bounds-only decode fills outWidth and outHeight without allocating
                        // pixels.
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(path, options)
                        // Throws when the file could not be read as an image; runCatching catches
                        // it.
                        require(options.outWidth > 0 && options.outHeight > 0)

                        // Takes the tighter of the two limits, capped at 1.0. Example: a 2000x1000
                        // image with limits 626x468 gives min(0.313, 0.468) = 0.313, so the target
                        // is 626x313.
                        val ratio = Math.min(
                            1.0,
                            Math.min(
                                maxWidth.toDouble() / options.outWidth,
                                maxHeight.toDouble() / options.outHeight
                            )
                        )
                        // coerceAtLeast(1) keeps the bounds non-empty for extremely thin images.
                        val targetWidth = (options.outWidth * ratio).roundToInt().coerceAtLeast(1)
                        val targetHeight = (options.outHeight * ratio).roundToInt().coerceAtLeast(1)

                        options.inJustDecodeBounds = false
                        options.inSampleSize = 1
                        // Halve the decode size while it still covers the target bounds.
                        while (true) {
                            // Trace for 2000x1000 with target 626x313: next=2 gives 1000x500,
                            // which still covers the target, so inSampleSize becomes 2. Then
                            // next=4 gives 500 < 626, so the loop stops and the image decodes at
                            // 1000x500.
                            val next = options.inSampleSize * 2
                            if (options.outWidth / next < targetWidth || options.outHeight / next < targetHeight) {
                                break
                            }
                            options.inSampleSize = next
                        }
                        // A null decode throws here, and runCatching turns it into the fallback
                        // text.
                        val decoded = checkNotNull(BitmapFactory.decodeFile(path, options))
                        BitmapDrawable(context.resources, decoded).apply {
                            // ImageSpan sizes itself from the drawable bounds, so the image is
                            // drawn at the target size whatever the decoded pixel size is.
                            setBounds(0, 0, targetWidth, targetHeight)
                        }
                    }.getOrNull()
                    if (drawable == null) {
                        builder.append("选项图片无法显示")
                    } else {
                        val start = builder.length
                        // The span covers these placeholder characters, and the drawable is drawn
                        // in their place.
                        builder.append("选项配图")
                        builder.setSpan(ImageSpan(drawable), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }
        return builder
    }
    // Reached only when there is no image block, so plainText loses nothing here.
    return blocks.plainText()
}

/**
 * Builds a horizontal card: a tinted book icon, then a label over up to two lines of the question
 * text, then an optional 44dp thumbnail. The card is white with an 18dp corner radius and a 1dp
 * light border.
 */
fun questionReferenceCard(
    context: Context,
    question: QuizQuestion,
    labelRes: Int,
    loadImage: (String, ImageView) -> Unit
): LinearLayout {
    val image = question.image
    val layout = LinearLayout(context)
    layout.gravity = Gravity.CENTER_VERTICAL
    val edge = Color.rgb(224, 228, 252)
    layout.background = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = layout.px(18).toFloat()
        setStroke(layout.px(1), edge)
    }
    layout.setPadding(layout.px(12), layout.px(10), layout.px(12), layout.px(10))
    layout.elevation = layout.px(1).toFloat()
    layout.addView(ImageView(context).apply {
        setImageResource(R.drawable.qg_ic_book)
        setColorFilter(ColorPalette.indigo600)
        setPadding(layout.px(8), layout.px(8), layout.px(8), layout.px(8))
        background = GradientDrawable().apply {
            setColor(ColorPalette.indigo50)
            cornerRadius = layout.px(12).toFloat()
        }
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(layout.px(36), layout.px(36)))
    layout.addView(LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(layout.px(10), 0, layout.px(4), 0)
        addView(TextView(context).apply {
            setText(labelRes)
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ColorPalette.indigo600)
        })
        addView(TextView(context).apply {
            // A question whose text is blank shows the picture-only string instead.
            text = question.text.ifBlank { context.getString(R.string.lorrevel_question_picture_only) }
            textSize = 14f
            setTextColor(ColorPalette.slate900)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // The thumbnail is added only for a non-empty image id. Filling it is left entirely to the
    // caller's loadImage.
    if (image.isNotEmpty()) {
        val thumbnail = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            clipToOutline = true
            background = GradientDrawable().apply {
                setColor(ColorPalette.slate50)
                cornerRadius = layout.px(10).toFloat()
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        loadImage(image, thumbnail)
        layout.addView(thumbnail, LinearLayout.LayoutParams(layout.px(44), layout.px(44)))
    }
    return layout
}

/**
 * Rounds dp times density to whole pixels. Example: at density 2.75, 18dp is 49.5, which rounds to
 * 50.
 */
fun LinearLayout.px(dp: Int): Int =
    (dp * resources.displayMetrics.density).roundToInt()

/**
 * Switches to the main dispatcher because a Toast must be shown from a thread with a Looper. The
 * suspend call returns once show() has been called.
 */
suspend fun showToastOnMain(context: Context, message: String) =
    withContext(Dispatchers.Main) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

/**
 * True only when the tracked QuizActivity was started with the exact intent object held in
 * pendingReturn, is not finishing, has window focus (unless ignoreFocus), can still resume, and
 * still targets the current gate question.
 */
fun isTimedQuizShowing(context: ContextWrapper, ignoreFocus: Boolean): Boolean {
    val activity = QuizActivity.current ?: return false
    val pending = QuizActivity.pendingReturn ?: return false
    // === compares identity, so an Intent with equal contents but a different object does not
    // match.
    return pending.intent === activity.intent &&
            !activity.isFinishing &&
            (ignoreFocus || activity.hasWindowFocus()) &&
            canResumeTimedQuiz(context) &&
            matchesCurrentQuestion(context, pending)
}

/**
 * Same dp-to-pixel rounding as px, taken from a Context.
 */
fun dpToPx(context: Context, dp: Int): Int =
    (context.resources.displayMetrics.density * dp).roundToInt()

fun setIcon(
    button: androidx.appcompat.widget.AppCompatButton,
    iconRes: Int,
    sizeDp: Int,
    tint: Int? = null,
    iconOnTop: Boolean = false,
    grayscale: Boolean = false
) {
    // mutate() gives this button its own drawable state, so tint and filter changes do not leak to
    // other users of the same resource. A missing resource leaves icon null.
    val icon = button.context.getDrawable(iconRes)?.mutate()?.apply {
        val size = dpToPx(button.context, sizeDp)
        setBounds(0, 0, size, size)
        if (tint != null) {
            setTint(tint)
        }
        // The grayscale filter is set in addition to any tint.
        if (grayscale) {
            colorFilter = GrayscaleFilter.grayscaleFilter
        }
    }
    // The gap between icon and text is 2dp when the icon sits above the text and 4dp when it sits
    // beside it.
    button.compoundDrawablePadding = dpToPx(button.context, if (iconOnTop) 2 else 4)
    if (iconOnTop) {
        // setCompoundDrawablesRelative replaces all four slots, so any existing compound drawables
        // are cleared. The relative start slot follows the layout direction.
        button.setCompoundDrawablesRelative(null, icon, null, null)
    } else {
        button.setCompoundDrawablesRelative(icon, null, null, null)
    }
}

/**
 * Draws a rounded fill. A 1dp stroke is added only when strokeColor is non-null.
 */
fun roundedBackground(context: Context, color: Int, radiusDp: Int, strokeColor: Int?): GradientDrawable {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.cornerRadius = dpToPx(context, radiusDp).toFloat()
    if (strokeColor != null) {
        drawable.setStroke(dpToPx(context, 1), strokeColor)
    }
    return drawable
}

/**
 * Builds the compact scratchpad button: indigo label and icon, white pill background with a gray
 * border, and a click that plays no sound.
 */
fun scratchpadButton(
    context: Context,
    onClick: (View) -> Unit
): androidx.appcompat.widget.AppCompatButton {
    val button = androidx.appcompat.widget.AppCompatButton(context)
    button.setText(R.string.lorrevel_scratchpad)
    button.textSize = 13f
    val color = ColorPalette.indigo700
    button.setTextColor(color)
    button.gravity = Gravity.CENTER
    button.isAllCaps = false
    // Both minimum widths are zeroed so the button hugs its label. TextView and View keep separate
    // minimums, which is why both widths and both heights are set.
    button.minimumWidth = 0
    button.minWidth = 0
    button.minHeight = dpToPx(context, 44)
    button.minimumHeight = button.minHeight
    button.setPadding(dpToPx(context, 9), 0, dpToPx(context, 9), 0)
    button.background = roundedBackground(context, Color.WHITE, 20, ColorPalette.systemGray5)
    setIcon(button, R.drawable.qg_ic_scratchpad, 16, color)
    onClickWithoutSound(button) { onClick(button) }
    return button
}

/**
 * Requires the screen to be interactive and the keyguard to be neither showing nor locked. The !!
 * throws if either system service is unavailable.
 */
fun isUnlockedAndInteractive(context: Context): Boolean {
    val keyguard = context.getSystemService(KeyguardManager::class.java)!!
    return context.getSystemService(PowerManager::class.java)!!.isInteractive &&
            !keyguard.isKeyguardLocked &&
            !keyguard.isDeviceLocked
}

fun onClickWithoutSound(view: View, action: () -> Unit) {
    // Replaces any earlier click listener on the view, and silences the click sound.
    view.isSoundEffectsEnabled = false
    view.setOnClickListener { action() }
}

/** Keeps the user's locked rotation when auto-rotate is off and the display is turned away from it. */
fun lockedOrientation(context: Context, targetPackage: String?): Int {
    val resolver = context.contentResolver
    // Applies only when a target package is given and auto-rotate is off. A missing
    // accelerometer_rotation setting reads as 1, which counts as auto-rotate on.
    if (targetPackage != null && Settings.System.getInt(resolver, "accelerometer_rotation", 1) == 0) {
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        if (display != null) {
            val rotation = display.rotation
            // Defaulting user_rotation to the current rotation makes a missing setting count as
            // matching, so the method falls through to FULL_USER.
            if (rotation != Settings.System.getInt(resolver, "user_rotation", rotation)) {
                val size = Point()
                display.getRealSize(size)
                // The orientation is picked from the real display size: wider gives landscape,
                // taller gives portrait, and a square display falls through to FULL_USER.
                if (size.x > size.y) {
                    return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                }
                if (size.y > size.x) {
                    return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
                }
            }
        }
    }
    // FULL_USER lets rotation follow the user's system settings.
    return ActivityInfo.SCREEN_ORIENTATION_FULL_USER
}

/**
 * Returns fixed instruction text for an assistant that drives ADB over USB, with this app's
 * package name interpolated. trimIndent strips the shared indentation. Java callers see this
 * function under the JvmName.
 */
@JvmName("buildPasscode")
fun adbSetupPrompt(context: Context): String = """
        请协助我完成这台由我管理、通过 USB 连接的手机或平板上的自律宝管控授权。已安装包名：${context.packageName}。
        先用官方 Android Platform-Tools 核对 USB 调试连接、目标设备和安装版本。有多台设备时先请我选定。优先使用只读检查。如果需要查阅说明，可从已安装 APK 的 assets/LorreVel-WorkBuddy-setup-skill.zip 读取配置说明，确认脚本来源和用途后再决定是否使用。也可用系统读数和手机页面检查，不必执行脚本。
        请按「自律宝 → 设置 → 管控授权 → 查看授权情况」逐项核对。必需项包括无障碍服务及连接状态、使用时间访问、悬浮窗提醒、允许应用内更新、设备管理权限和防退出／强停。通知提醒、系统省电设置及适用的华为后台弹窗为建议项。请指出待处理项，引导我点开对应系统页面，等我确认后复查。读不到的项目请标为待核实。
        若设备是华为 AGS5-W00，请把三键导航作为建议项一起核对。如果当前是手势导航，在管控关闭时，引导我从授权清单点「三键导航」，在系统设置的「系统和更新 → 系统导航方式」选择「屏幕内三键导航」，返回后复查。若已使用三键导航或我选择跳过，就继续配置。导航切换由我在系统页面完成，请勿通过 ADB 修改。
        请核对设备管理权限和防退出／强停状态。如需把自律宝登记为整机设备所有者，先说明条件、影响和退出方式，确认我已关闭管控并设置家长管理密码，再等我明确同意后继续。若已有设备所有者授权，直接核对现有状态。登记完成后，请引导我返回新手指引的授权页，由自律宝验证防退出／强停，等六项必需授权齐全再进入首页。
        管控开启和验收以设备实际状态为准。请分别告诉我权限是否补齐、系统是否已授权、管控是否开启、关键功能是否通过。密码、验证码和系统确认由我在设备上操作。请勿自动移除账号、卸载应用、清除数据或恢复出厂。
    """.trimIndent()

/**
 * A missing or non-array value yields a fresh empty array. Nothing is written back to the object.
 */
fun JSONObject.arrayOrEmpty(key: String): JSONArray =
    optJSONArray(key) ?: JSONArray()

/**
 * Collects elements in index order. getJSONObject throws on any element that is not an object.
 */
@JvmName("toJsonObjectList")
fun JSONArray.jsonObjects(): ArrayList<JSONObject> =
    (0 until length()).mapTo(ArrayList()) { getJSONObject(it) }

/**
 * Splits minutes into hours and minutes. Example: 605 becomes "10:05". Values of 1440 or more are
 * not wrapped (1500 becomes "25:00"). Locale.ROOT keeps the digits ASCII.
 */
@JvmName("formatTime")
fun formatMinutes(minutes: Int): String =
    String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)

/**
 * Accepts at most 64 blocks. A text block must be non-blank, an image block must name an id
 * LorreVelHelper.isKnownImage accepts, and any other type throws. Missing keys throw JSONException
 * from getString.
 */
fun parseBlocks(array: JSONArray): List<QuestionPart> {
    if (array.length() > 64) {
        throw IllegalArgumentException("图文内容最多 64 段")
    }
    return (0 until array.length()).map { index ->
        val block = array.getJSONObject(index)
        when (block.getString("type")) {
            "text" -> {
                val value = block.getString("value")
                if (value.isBlank()) {
                    throw IllegalArgumentException("文字段不能为空")
                }
                TextValue(value)
            }
            "image" -> {
                val id = block.getString("id")
                if (!LorreVelHelper.isKnownImage(id)) {
                    throw IllegalArgumentException("图片标识无效")
                }
                // alt is optional: it becomes empty when absent and is cut to 200 characters.
                ImageItem(id, block.optString("alt").take(200))
            }
            else -> throw IllegalArgumentException("不支持的图文内容")
        }
    }
}

/**
 * Puts the layout inside a FixedWidthLayout given the pixel width limit, and that inside a
 * ScrollView. Centered content wraps its height and sits in the middle; otherwise it fills the
 * height and aligns to the top.
 */
fun wrapInScroll(
    layout: LinearLayout,
    maxWidthDp: Int,
    centered: Boolean
): ScrollView {
    val scroll = ScrollView(layout.context)
    // fillViewport stretches the frame to at least the screen height, which lets Gravity.CENTER
    // center short content vertically.
    scroll.isFillViewport = true
    val maxWidth = (maxWidthDp * scroll.resources.displayMetrics.density).roundToInt()
    val frame: ViewGroup = FixedWidthLayout(maxWidth, scroll.context, layout)
    frame.addView(
        layout,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            if (centered) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            },
            if (centered) {
                Gravity.CENTER
            } else {
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
        )
    )
    scroll.addView(
        frame,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    )
    return scroll
}

/**
 * Keeps only rows that have no catalogId and no originMistakeId, each paired with its position in
 * the input array. Example: rows [catalog, plain, mistake, plain] give indices 1 and 3.
 */
fun standaloneQuestions(array: JSONArray): ArrayList<IndexedQuestion> =
    array.jsonObjects().mapIndexedNotNullTo(ArrayList()) { index, question ->
        val catalogId = question.optJSONObject("content")?.optString("catalogId")
        if (catalogId.isNullOrEmpty() && question.optString("originMistakeId").isEmpty()) {
            IndexedQuestion(parseQuestion(question), index)
        } else {
            null
        }
    }

@JvmName("recordAnswer")
fun recordStudyAnswer(
    state: JSONObject,
    day: LocalDate,
    origin: QuizQuestion,
    answer: String,
    result: String,
    image: String?
) {
    // The day is keyed by its ISO yyyy-MM-dd text. The same key form is read by
    // studyJournalQuestions.
    val key = day.toString()

    // Missing levels of the journal are created and attached to state in place. Persisting state
    // is left to the caller.
    val journals = state.optJSONObject("studyAnswerJournal")
        ?: JSONObject().also { created ->
            state.put("studyAnswerJournal", created)
        }

    val dayJournal = journals.optJSONObject(key)
        ?: JSONObject().also { created ->
            journals.put(key, created)
        }

    // The key covers the whole question JSON, so an edited question gets a separate entry while a
    // repeat answer to the same question updates one entry.
    val fingerprint = questionFingerprint(origin)

    val existing = dayJournal.optJSONObject(fingerprint)
    val item = if (existing != null) {
        existing
    } else {
        // A first answer starts from an unanswered entry with zero counters.
        journalEntry(origin, key).also { fresh ->
            dayJournal.put(fingerprint, fresh)
        }
    }

    // optLong reads a missing counter as 0, so the first answer sets attempts to 1. wrongAttempts
    // rises only when result is exactly "wrong", and a null image is stored as an empty string.
    item
        .put("result", result)
        .put("answer", answer)
        .put("answeredAt", System.currentTimeMillis())
        .put("answerImage", image ?: "")
        .put("attempts", item.optLong("attempts") + 1L)
        .put(
            "wrongAttempts",
            item.optLong("wrongAttempts") + (if (result == "wrong") 1L else 0L)
        )
}

/**
 * Hashes the UTF-8 text of the question JSON with SHA-256 and renders it as 64 lowercase hex
 * characters. Equal JSON text always gives an equal key.
 */
fun questionFingerprint(origin: QuizQuestion): String {
    val bytes = MessageDigest.getInstance("SHA-256")
        .digest(origin.toJson().toString().toByteArray(Charsets.UTF_8))

    return bytes.joinToString("") {
        "%02x".format(it)
    }
}

/**
 * Starts an entry as unanswered with zero counters. The copied content keeps the stem, options,
 * catalogId and catalogTopic, but drops the solution (empty list), the scoring (null) and the
 * catalog version (empty).
 */
fun journalEntry(origin: QuizQuestion, day: String): JSONObject =
    JSONObject()
        .put("date", day)
        .put("text", origin.text)
        .put("options", JSONArray(origin.options))
        .put("image", origin.image)
        .put("result", "unanswered")
        .put("attempts", 0)
        .put("wrongAttempts", 0)
        .also { json ->
            origin.content?.let {
                json.put(
                    "content",
                    QuestionContent(
                        it.stem,
                        it.options,
                        emptyList<Any>(),
                        it.catalogId,
                        null,
                        it.catalogTopic,
                        ""
                    ).toJson()
                )
            }
        }

/**
 * A transform takes precedence over everything else. A null element goes through
 * append(CharSequence?), which writes the text "null". A Char is appended as a character, not as
 * its code.
 */
fun StringBuilder.appendElement(element: Any?, transform: ((Any?) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element == null || element is CharSequence -> append(element as CharSequence?)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}

/**
 * Writes the same {type, value} and {type, image id, alt} shapes that parseBlocks reads. The when
 * has no else branch, so it must stay exhaustive over QuestionPart.
 */
fun List<QuestionPart>.toJsonArray(): JSONArray =
    JSONArray(map { part ->
        when (part) {
            is TextValue -> JSONObject().put("type", "text").put("value", part.value)
            is ImageItem -> JSONObject().put("type", "image").put("id", part.id).put("alt", part.alt)
        }
    })

/**
 * Puts each value with the typed Bundle method. A null value is stored as a null String. Any
 * unsupported type throws IllegalArgumentException naming the key.
 */
fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle {
    val bundle = Bundle(pairs.size)
    for ((key, value) in pairs) {
        // Order matters: Bundle and CharSequence come before Parcelable, and Serializable comes
        // last. That way a Bundle, a String or a boxed primitive, which also match later types,
        // take their specific put.
        when (value) {
            null -> bundle.putString(key, null)
            is Boolean -> bundle.putBoolean(key, value)
            is Byte -> bundle.putByte(key, value)
            is Char -> bundle.putChar(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Short -> bundle.putShort(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is CharSequence -> bundle.putCharSequence(key, value)
            is Parcelable -> bundle.putParcelable(key, value)
            is BooleanArray -> bundle.putBooleanArray(key, value)
            is ByteArray -> bundle.putByteArray(key, value)
            is CharArray -> bundle.putCharArray(key, value)
            is DoubleArray -> bundle.putDoubleArray(key, value)
            is FloatArray -> bundle.putFloatArray(key, value)
            is IntArray -> bundle.putIntArray(key, value)
            is LongArray -> bundle.putLongArray(key, value)
            is ShortArray -> bundle.putShortArray(key, value)
            is Array<*> -> {
                // componentType is non-null for every array class, so the !! cannot fail here.
                val componentType = value.javaClass.componentType!!
                @Suppress("UNCHECKED_CAST")
                when {
                    Parcelable::class.java.isAssignableFrom(componentType) ->
                        bundle.putParcelableArray(key, value as Array<Parcelable>)
                    // String is tested before CharSequence, so a String[] is stored as a string
                    // array. Other Serializable component types store the whole array as one
                    // Serializable.
                    String::class.java.isAssignableFrom(componentType) ->
                        bundle.putStringArray(key, value as Array<String>)
                    CharSequence::class.java.isAssignableFrom(componentType) ->
                        bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                    Serializable::class.java.isAssignableFrom(componentType) ->
                        bundle.putSerializable(key, value as Serializable)
                    else -> {
                        val canonicalName = componentType.canonicalName
                        throw IllegalArgumentException(
                            "Illegal value array type $canonicalName for key \"$key\""
                        )
                    }
                }
            }
            is Serializable -> bundle.putSerializable(key, value)
            is IBinder -> bundle.putBinder(key, value)
            is Size -> bundle.putSize(key, value)
            is SizeF -> bundle.putSizeF(key, value)
            else -> {
                val canonicalName = value.javaClass.canonicalName
                throw IllegalArgumentException("Illegal value type $canonicalName for key \"$key\"")
            }
        }
    }
    return bundle
}

fun checkRadix(radix: Int) {
    // Example: a radix of 1 throws with "radix 1 was not in valid range 2..36".
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
    }
}

fun isTimedQuizReturningTo(pkg: String): Boolean {
    val activity = QuizActivity.current
    // A missing extra reads as null, which never equals a non-null pkg.
    return activity != null && !activity.isFinishing &&
            activity.intent.getStringExtra("timed-return-package") == pkg
}

/**
 * Equal characters match at once. Without ignoreCase that is the only way to match. With
 * ignoreCase, both the upper-case and the lower-of-upper forms are compared, because some
 * characters' case mappings are not one-to-one.
 */
fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
    if (first == second) return true
    if (!ignoreCase) return false
    val upperFirst = Character.toUpperCase(first)
    val upperSecond = Character.toUpperCase(second)
    return upperFirst == upperSecond ||
            Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond)
}

/**
 * A wrong answer is always WRONG. A correct answer is REWARD when either the quota change or the
 * delay change is positive, and CORRECT otherwise. Example: quotaChange 5 with delayChange 0 gives
 * REWARD.
 */
fun outcomeOf(grade: AnswerOutcome): AnswerResult = when {
    !grade.correct -> AnswerResult.WRONG
    grade.quotaChange <= 0L && grade.delayChange <= 0L -> AnswerResult.CORRECT
    else -> AnswerResult.REWARD
}

fun parseBankOperation(json: JSONObject): BankOperation {
    val type = json.getString("type")
    // Only "append" and "move" are accepted; anything else throws IllegalArgumentException.
    require(type == "append" || type == "move")
    val ids = json.optJSONArray("ids") ?: JSONArray()
    // seq and day are required. LocalDate.parse throws on text that is not an ISO date.
    val seq = json.getLong("seq")
    val day = LocalDate.parse(json.getString("day"))
    val idList = (0 until ids.length()).map { ids.getString(it) }
    // ids defaults to an empty list, and id, anchor and position default to empty strings.
    return BankOperation(
        seq,
        day,
        type,
        ArrayList(idList),
        json.optString("id"),
        json.optString("anchor"),
        json.optString("position")
    )
}

/**
 * Requires a pending return and an unlocked, interactive device. If a deadline is set,
 * elapsedRealtime must not have passed it; that clock keeps counting through sleep and ignores
 * wall-clock changes.
 */
fun canResumeTimedQuiz(context: Context): Boolean {
    val pending = QuizActivity.pendingReturn
    if (pending == null || !isUnlockedAndInteractive(context)) return false
    val deadline = pending.validUntil
    return deadline == null || SystemClock.elapsedRealtime() <= deadline
}

fun isRuleBlockShowing(): Boolean = RuleBlockActivity.isForeground

/**
 * Also counts Unicode space separators, such as the no-break space, that Character.isWhitespace
 * rejects.
 */
fun isWhitespaceChar(c: Char): Boolean =
    Character.isWhitespace(c) || Character.isSpaceChar(c)

/** Gives the unlocked device four seconds to bring the pending quiz back. */
fun armResumeDeadline(context: Context) {
    val pending = QuizActivity.pendingReturn
    // Arms only once. An existing deadline is never pushed back, and nothing happens while the
    // device is still locked.
    if (pending != null && pending.validUntil == null && isUnlockedAndInteractive(context)) {
        val deadline = SystemClock.elapsedRealtime() + 4000L
        // Replaces the record while reusing the same intent object, so the identity check in
        // isTimedQuizShowing still matches.
        QuizActivity.pendingReturn = PendingReturn(
            pending.intent,
            pending.questionId,
            pending.revision,
            deadline
        )
    }
}

/**
 * Returns null for a null object or a missing "rows" object. revision is required. Each row may
 * carry a local and a cloud pair, read as [label, number].
 */
fun parseSyncTable(json: JSONObject?): SyncTable? {
    if (json == null) return null
    val rows = json.optJSONObject("rows") ?: return null
    val revision = json.getLong("revision")
    // LinkedHashMap keeps rows in the order keys() yields them.
    val entries = LinkedHashMap<String, SyncRow>()
    for (key in rows.keys().asSequence()) {
        val row = rows.getJSONObject(key)
        val local = row.optJSONArray("local")?.let {
            val label = it.getString(0)
            // The pair is read with the label at index 0 and the number at index 1, but SyncMark
            // takes the number first.
            SyncMark(it.getInt(1), label)
        }
        val cloud = row.optJSONArray("cloud")?.let {
            val label = it.getString(0)
            SyncMark(it.getInt(1), label)
        }
        entries[key] = SyncRow(local, cloud)
    }
    return SyncTable(revision, entries)
}

fun parseIndexedQuestion(value: JSONObject): IndexedQuestion {
    val catalogId = value.optJSONObject("content")?.optString("catalogId")
    // Uses the same standalone test as standaloneQuestions. Catalog and mistake rows throw here
    // instead of being skipped.
    require(catalogId.isNullOrEmpty() && value.optString("originMistakeId").isEmpty())
    val question = parseQuestion(value)
    val index = value.getInt("index")
    // index is required and must be non-negative.
    require(index >= 0)
    return IndexedQuestion(question, index)
}

/**
 * Reads two shapes. With "content", the text, option texts and image are derived from the rich
 * blocks. Without it, they come from the plain "text", "options" and "image" fields. type defaults
 * to "choice".
 */
fun parseQuestion(value: JSONObject): QuizQuestion {
    val options = value.optJSONArray("options") ?: JSONArray()
    val answers = value.optJSONArray("answers") ?: JSONArray()
    val content = if (value.has("content")) {
        val contentJson = value.getJSONObject("content")
        val optionBlocks = contentJson.optJSONArray("options") ?: JSONArray()
        // Caps the option count at 26.
        if (optionBlocks.length() > 26) {
            throw IllegalArgumentException("选项最多 26 个")
        }
        // The stem is required whenever content is present; the solution is optional.
        val stem = parseBlocks(contentJson.getJSONArray("stem"))
        val parsedOptions = (0 until optionBlocks.length()).map {
            parseBlocks(optionBlocks.getJSONArray(it))
        }
        val solution = parseBlocks(contentJson.optJSONArray("solution") ?: JSONArray())
        val catalogId = contentJson.optString("catalogId")
        val scoring = contentJson.optJSONObject("scoring")?.let { scoringJson ->
            val valuesJson = scoringJson.getJSONArray("values")
            val count = valuesJson.length()
            // The scoring needs 1 to 20 values.
            if (count < 1 || count > 20) {
                throw IllegalArgumentException("填空值数量无效")
            }
            val values = (0 until valuesJson.length()).map { valuesJson.getString(it) }
            // Values must be non-blank, and their newline-joined length, including separators,
            // must stay within 200. Example: three 66-character values total 200 and pass; three
            // 67-character values total 203 and throw.
            if (values.any { it.isBlank() } || values.joinToString("\n").length > 200) {
                throw IllegalArgumentException("填空值最多 200 字")
            }
            WrittenScoring(ArrayList(values), scoringJson.optBoolean("unordered"), scoringJson.optBoolean("percent"))
        }
        val catalogTopic = contentJson.optString("catalogTopic").trim()
        val catalogVersion = contentJson.optString("catalogVersion")
        QuestionContent(ArrayList(stem), parsedOptions, solution, catalogId, scoring, catalogTopic, catalogVersion)
    } else {
        null
    }
    val id = value.getString("id")
    val text = content?.stem?.plainText() ?: value.getString("text")
    val optionTexts = content?.options?.map { (it as List<QuestionPart>).plainText() }
        ?: (0 until options.length()).map { options.getString(it) }
    val answer = value.optString("answer")
    val type = value.optString("type", "choice")
    val image = if (content == null) {
        value.optString("image")
    } else {
        // Only the first stem image becomes the question image. Images in options or the solution
        // are not used, and a stem without images gives "".
        content.stem.imageItems().firstOrNull()?.id ?: ""
    }
    val answerList = (0 until answers.length()).map { answers.getString(it) }
    val originMistakeId = value.optString("originMistakeId")
    val aiGrade = value.optBoolean("aiGrade")
    return QuizQuestion(id, text, optionTexts, answer, type, image, answerList, originMistakeId, aiGrade, content)
}

@JvmName("parseWeekSchedule")
fun parseWeeklySchedule(array: JSONArray): WeeklySchedule {
    // Requires exactly seven day arrays. Index 0 is Monday, because DayOfWeek.value runs from 1
    // for Monday to 7 for Sunday.
    if (array.length() != 7) {
        throw IllegalArgumentException("需设置周一到周日共 7 天")
    }
    var schedule = WeeklySchedule.EMPTY
    for (day in DayOfWeek.values()) {
        // withDay returns a schedule, which is reassigned on every pass of the loop.
        schedule = schedule.withDay(day, parseDayRanges(array.getJSONArray(day.value - 1)))
    }
    return schedule
}

fun parseDayRanges(array: JSONArray): List<TimeRange> {
    // Accepts at most six ranges per day.
    if (array.length() > 6) {
        throw IllegalArgumentException("单日时段过多")
    }
    val length = array.length()
    val ranges = ArrayList<TimeRange>(length)
    for (i in 0 until length) {
        val range = array.getJSONArray(i)
        // Each range must be exactly two elements, and both must be Int objects. Strings, doubles
        // and other values throw.
        if (range.length() != 2 || range.get(0) !is Int || range.get(1) !is Int) {
            throw IllegalArgumentException("时段格式不正确")
        }
        ranges.add(TimeRange(range.getInt(0), range.getInt(1)))
    }
    // Round-trip through the schedule to get its normalized form of the ranges.
    val day = DayOfWeek.MONDAY
    return WeeklySchedule.EMPTY.withDay(day, ranges).windowsFor(day)
}

fun List<QuestionPart>.imageItems(): List<ImageItem> =
    filterIsInstance<ImageItem>()

/**
 * Joins only the text blocks, with newlines between them, and drops images. An empty list gives
 * "".
 */
fun List<QuestionPart>.plainText(): String =
    filterIsInstance<TextValue>().joinToString("\n") { it.value }

/**
 * A plain row yields its image only when the id is known. A content row yields the stem, option
 * and solution image ids, in that order, with duplicates kept.
 */
fun referencedImageIds(row: JSONObject): List<String> {
    val content = row.optJSONObject("content")
    if (content == null) {
        val image = row.optString("image")
        return listOfNotNull(if (LorreVelHelper.isKnownImage(image)) image else null)
    }
    val options = content.optJSONArray("options")
    val stemIds = imageIds(content.optJSONArray("stem"))
    val optionIds = (0 until (options?.length() ?: 0)).flatMap { index ->
        imageIds(options?.optJSONArray(index))
    }
    return stemIds + optionIds + imageIds(content.optJSONArray("solution"))
}

/**
 * A null array gives an empty list. Non-object elements, non-image blocks and unknown ids are
 * skipped.
 */
fun imageIds(array: JSONArray?): List<String> =
    (0 until (array?.length() ?: 0)).mapNotNull { index ->
        array?.optJSONObject(index)
            ?.takeIf { it.optString("type") == "image" }
            ?.optString("id")
            ?.takeIf { LorreVelHelper.isKnownImage(it) }
    }

/**
 * Builds the round prompt: a mascot, a title, the number of questions, a green "now" button that
 * calls onChoice(false), and a "later" button that calls onChoice(true) and shows the remaining
 * deferrals. The panel is centered in a scroll view at most 560dp wide.
 */
fun roundChoiceView(
    context: Context,
    choice: RoundChoice,
    onChoice: (Boolean) -> Unit
): ScrollView {
    val panel = ResponsiveLinearLayout(context)
    val medium = Typeface.create("sans-serif-medium", Typeface.BOLD)
    val numeric =
        ResourcesCompat.getFont(context, R.font.sora_bold) ?: Typeface.DEFAULT_BOLD
    panel.setPadding(panel.cardPx(22), panel.cardPx(18), panel.cardPx(22), panel.cardPx(22))
    panel.background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.rgb(226, 238, 255), Color.WHITE, Color.WHITE)
    ).apply {
        cornerRadius = panel.cardPx(28).toFloat()
    }
    panel.addView(ImageView(context).apply {
        setImageResource(R.drawable.zlb_mascot_study)
        adjustViewBounds = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(panel.cardPx(128), panel.cardPx(112)))
    val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    panel.addView(column, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ))
    column.addView(TextView(context).apply {
        setText(R.string.qg_round_title)
        textSize = 24f
        typeface = medium
        gravity = Gravity.CENTER
        setTextColor(ColorPalette.slate900)
    }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = panel.cardPx(6) })

    val needRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(panel.cardPx(18), panel.cardPx(4), panel.cardPx(18), panel.cardPx(6))
        background = GradientDrawable().apply {
            setColor(ColorPalette.indigo50)
            cornerRadius = panel.cardPx(16).toFloat()
        }
    }
    val token = ColorPalette.slate500
    needRow.addView(TextView(context).apply {
        setText(R.string.qg_round_need)
        textSize = 15f
        setTextColor(token)
    })
    val remaining = choice.remainingDeferrals
    needRow.addView(TextView(context).apply {
        // The large number is the count of question ids in this round.
        text = choice.questionIds.size.toString()
        textSize = 32f
        typeface = numeric
        setTextColor(ColorPalette.indigo600)
    }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        leftMargin = panel.cardPx(8)
        rightMargin = panel.cardPx(4)
    })
    needRow.addView(TextView(context).apply {
        setText(R.string.qg_round_unit)
        textSize = 15f
        setTextColor(ColorPalette.indigo600)
        typeface = medium
    })
    column.addView(needRow, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply {
        topMargin = panel.cardPx(10)
        bottomMargin = panel.cardPx(14)
    })

    val nowButton = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = panel.cardPx(54)
        setPadding(panel.cardPx(14), 0, panel.cardPx(14), panel.cardPx(4))
        val green = ColorPalette.systemGreenLight
        val greenShadow = ColorPalette.systemGreenDark
        // The pressed state is listed first because a StateListDrawable uses the first matching
        // state, and the empty state set matches every state.
        background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                raisedButtonBackground(greenShadow, green, null, panel, true)
            )
            addState(
                intArrayOf(),
                raisedButtonBackground(greenShadow, green, null, panel, false)
            )
        }
        isClickable = true
        isFocusable = true
        contentDescription = context.getString(R.string.qg_round_now)
        addView(ImageView(context).apply {
            val icon = context.getDrawable(R.drawable.qg_ic_pencil)!!.mutate()
            icon.setTint(Color.WHITE)
            icon.setBounds(0, 0, panel.cardPx(20), panel.cardPx(20))
            setImageDrawable(icon)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(panel.cardPx(20), panel.cardPx(20)).apply {
            rightMargin = panel.cardPx(10)
        })
        addView(TextView(context).apply {
            setText(R.string.qg_round_now)
            textSize = 18f
            typeface = medium
            setTextColor(Color.WHITE)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        setOnTouchListener(PressFeedbackListener(2))
    }
    onClickWithoutSound(nowButton) { onChoice(false) }
    column.addView(nowButton, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ))

    val laterButton = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        minimumHeight = panel.cardPx(50)
        setPadding(panel.cardPx(14), 0, panel.cardPx(14), panel.cardPx(4))
        val secondary = ColorPalette.systemGray5
        val outline = ColorPalette.systemGray6
        background = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                raisedButtonBackground(secondary, Color.WHITE, outline, panel, true)
            )
            addState(
                intArrayOf(),
                raisedButtonBackground(secondary, Color.WHITE, outline, panel, false)
            )
        }
        isClickable = true
        isFocusable = true
        // The remaining deferrals are passed as the format argument of the accessibility text, and
        // of the badge below.
        contentDescription = context.getString(R.string.qg_round_later_desc, remaining)
        val t = ColorPalette.slate600
        addView(ImageView(context).apply {
            val icon = context.getDrawable(R.drawable.qg_ic_hourglass)!!.mutate()
            icon.setTint(t)
            icon.setBounds(0, 0, panel.cardPx(18), panel.cardPx(18))
            setImageDrawable(icon)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(panel.cardPx(18), panel.cardPx(18)).apply {
            rightMargin = panel.cardPx(8)
        })
        addView(TextView(context).apply {
            setText(R.string.qg_round_later)
            textSize = 16f
            typeface = medium
            setTextColor(t)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        addView(TextView(context).apply {
            text = context.getString(R.string.qg_round_left, remaining)
            textSize = 12f
            typeface = medium
            setTextColor(ColorPalette.orangeDark)
            setPadding(panel.cardPx(8), panel.cardPx(1), panel.cardPx(8), panel.cardPx(2))
            background = GradientDrawable().apply {
                setColor(ColorPalette.peach)
                cornerRadius = panel.cardPx(10).toFloat()
            }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = panel.cardPx(8)
        })
        setOnTouchListener(PressFeedbackListener(2))
    }
    onClickWithoutSound(laterButton) { onChoice(true) }
    column.addView(laterButton, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = panel.cardPx(8) })

    // Wraps the panel centered, then adds 16dp of side padding and 8dp of top and bottom padding
    // around the scroll view.
    val scroll = wrapInScroll(panel, 560, true)
    val density = scroll.resources.displayMetrics.density
    val horizontal = (16 * density).roundToInt()
    val vertical = (8 * density).roundToInt()
    scroll.setPadding(horizontal, vertical, horizontal, vertical)
    return scroll
}

/** A rounded button face over a shadow layer; pressed moves the face down onto the shadow. */
fun raisedButtonBackground(
    shadow: Int,
    fill: Int,
    stroke: Int?,
    layout: ResponsiveLinearLayout,
    pressed: Boolean
): LayerDrawable = LayerDrawable(
    arrayOf(
        GradientDrawable().apply {
            setColor(shadow)
            cornerRadius = layout.cardPx(18).toFloat()
        },
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = layout.cardPx(18).toFloat()
            if (stroke != null) {
                setStroke(layout.cardPx(2), stroke)
            }
        }
    )
).apply {
    // The shadow starts 4dp below the top, so it shows only as a band under the face.
    setLayerInset(0, 0, layout.cardPx(4), 0, 0)
    // Unpressed, the face stops 4dp above the bottom and the shadow band shows beneath it.
    // Pressed, the face moves down by 4dp and covers the band. Example: at density 3 that shift is
    // 12px.
    setLayerInset(
        1,
        0,
        if (pressed) layout.cardPx(4) else 0,
        0,
        if (pressed) 0 else layout.cardPx(4)
    )
}

/**
 * Same dp-to-pixel rounding as LinearLayout.px.
 */
fun ResponsiveLinearLayout.cardPx(dp: Int): Int =
    (dp * resources.displayMetrics.density).roundToInt()

fun resumeTimedQuizAfterUnlock(
    wrapper: ContextWrapper,
    gate: GateEffect,
    ignoreFocus: Boolean
): Boolean {
    // Returns early, keeping pendingReturn, when there is nothing pending, the resume is no longer
    // allowed, or the repository is not fully locked.
    val pending = QuizActivity.pendingReturn ?: return false
    val source = pending.intent
    if (!canResumeTimedQuiz(wrapper)) return false
    val app = wrapper.applicationContext as MainApplication
    if (!app.repositoryProvider.value.isFullyLocked()) return false
    // A missing deferred-from-home extra counts as false.
    if (gate.needsQuiz(source.getBooleanExtra("deferred-from-home", false)) &&
        matchesCurrentQuestion(wrapper, pending)
    ) {
        // A quiz already showing for this pending return counts as success and leaves the record
        // in place.
        if (isTimedQuizShowing(wrapper, ignoreFocus)) {
            return true
        }
        // The record is cleared before launching, and put back below only if startActivity throws,
        // so a later call can try again.
        QuizActivity.pendingReturn = null
        val started = runCatching {
            // The extra goes onto a copy, so pending.intent stays unchanged and can be
            // restored below.
            wrapper.startActivity(Intent(source).putExtra("resume-timed-quiz-after-unlock", true))
        }
        if (started.exceptionOrNull() != null) {
            QuizActivity.pendingReturn = pending
            i2.a_2.a.n()
        }
        // Returns true only when startActivity returned without throwing.
        return started.isSuccess
    }
    // When the gate no longer needs a quiz or the question has changed, the pending return is
    // discarded.
    QuizActivity.pendingReturn = null
    return false
}

fun matchesCurrentQuestion(context: Context, pending: PendingReturn): Boolean {
    val store = LorreVel.helper.getGateStore(context)
    // Both the round revision and the pending question id must match. With no pending question,
    // the left side is null.
    return store.getRoundRevision() == pending.revision &&
            store.getPendingQuestion()?.id == pending.questionId
}

/** Merges the bank's questions with the day's answer journal and numbers them Q1, Q2, ... */
fun studyJournalQuestions(state: JSONObject, bank: JSONObject, date: LocalDate): JSONArray {
    val day = date.toString()
    // A missing journal or day reads as an empty journal.
    val dayJournal = state.optJSONObject("studyAnswerJournal")?.optJSONObject(day) ?: JSONObject()
    val correctArray = bank.arrayOrEmpty("correctQuestionIds")
    val correctIds = (0 until correctArray.length()).map { correctArray.getString(it) }.toSet()
    val wrongArray = bank.arrayOrEmpty("wrongQuestionIds")
    val wrongIds = (0 until wrongArray.length()).map { wrongArray.getString(it) }.toSet()
    // Collects the fingerprints of bank questions so their journal entries are not listed a second
    // time.
    val bankKeys = LinkedHashSet<String>()
    val bankEntries = bank.arrayOrEmpty("questions").jsonObjects().map { row ->
        val question = parseQuestion(row)
        val key = questionFingerprint(question)
        bankKeys.add(key)
        // A journal entry for the question wins. Otherwise a fresh entry takes its result from the
        // bank's id lists, checking correct before wrong. Its counters are removed because no
        // attempt data exists. Fresh entries are not written into state.
        dayJournal.optJSONObject(key) ?: journalEntry(question, day).also { entry ->
            val result = when {
                correctIds.contains(question.id) -> "correct"
                wrongIds.contains(question.id) -> "wrong"
                else -> null
            }
            if (result != null) {
                entry.put("result", result)
                entry.remove("attempts")
                entry.remove("wrongAttempts")
            }
        }
    }
    // Journal entries whose questions are no longer in the bank follow the bank entries, in key
    // order.
    val journalOnly = dayJournal.keys().asSequence()
        .filterNot(bankKeys::contains)
        .map(dayJournal::getJSONObject)
        .toList()
    // Each entry is copied through its JSON text before "id" is set, so the journal held in state
    // is not modified. Example: two bank entries and one journal-only entry become Q1, Q2 and Q3.
    return JSONArray((bankEntries + journalOnly).mapIndexed { index, entry ->
        JSONObject(entry.toString()).put("id", "Q${index + 1}")
    })
}
