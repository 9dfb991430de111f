/*
 * Runs a full-screen quiz card for an accessibility service. showQuestion fills the container
 * either with a round-choice view or with a question card: stem, answer views, an optional image
 * picker and an action bar. The result panel is created last. showResult locks the answer views,
 * records the outcome and starts the host animation. close and hideTemporarily both finish in
 * reset, which disposes every helper, removes the window and increments generation. Fields keep
 * the live views and helpers between these calls, and close and hideTemporarily must run on the
 * main thread.
 */
package app.lorrevel.ui2

import app.quiz.tasks.QuizTaskLambda
import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Space
import android.widget.TextView
import cn.zilvbaoapp.android.R
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import d1.a_2 as GateController
import app.valranix.ValraNixManager
import i2.AppLog
import app.lorrevel.ui.AiCommentPanel
import app.lorrevel.ui2.ScratchpadHost as TutorRepository

/**
 * Holds at most one card at a time: container, overlayView and currentQuestion are set while a
 * card is up, and reset sets them all back to null.
 */
class LorreVelOverlay(val service: AccessibilityService) {
    /**
     * The gate store: it supplies the pending question, the saved draft, the round progress and
     * the overlay pause flag, and it receives draft updates and attempt clean-ups.
     */
    @JvmField
    val settings = LorreVel.helper.getGateStore(service)
    val windowManager = service.getSystemService(WindowManager::class.java)!!
    val lockChecker: AiSessionStore = AiSessionStore(service)
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    val audioManager = service.getSystemService(AudioManager::class.java)!!
    /**
     * close abandons focusRequest only while this is true, then always clears it.
     */
    var hasAudioFocus = false
    /**
     * Transient focus for media-usage speech audio; focus changes are delivered on mainHandler.
     */
    val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setOnAudioFocusChangeListener(AudioFocusListener(), mainHandler)
        .build()
    /**
     * The layout showQuestion rebuilds; while it is null, showQuestion and hideTemporarily do
     * nothing.
     */
    @JvmField
    var container: LinearLayout? = null
    /**
     * The view attached to the window manager; reset removes it only if it is still attached.
     */
    var overlayView: FrameLayout? = null
    @JvmField
    var currentQuestion: QuizQuestion? = null
    /**
     * Draft answer text, loaded from the saved draft on every showQuestion and written back by
     * saveDraft and reset. For choice questions it holds option letters: "AC" checks boxes A and
     * C, and a radio button is checked only when the whole text equals its letter.
     */
    @JvmField
    var lastInput: String = ""
    var statusText: TextView? = null
    var pickerDialog: ImageAnswerPanel? = null
    @JvmField
    var dialog: AlertDialog? = null
    var currentItem: RoundChoice? = null
    var savedPair: Pair<*, *>? = null

    var settingsListener: QuestionSpeaker? = null

    var bottomPanel: LinearLayout? = null
    var answerView: View? = null
    @JvmField
    var submitButton: Button? = null
    var resultPanel: QuizResultPanel? = null
    var answerSelector: AiCommentPanel? = null
    var answerInput: VoiceInput? = null
    /**
     * Any previous value is passed to settings.clearAttempt before being dropped, in both
     * showQuestion and reset.
     */
    @JvmField
    var keyListener: AnswerAttempt? = null

    // Question id and picked image kept while the card is hidden, so the picker can restore it.
    var pendingResult: Pair<String, String>? = null
    val taskQueue = ImagePreviewOverlay()
    val sessionCache = TutorRepository()
    @JvmField
    val transitionHelper = ValraNixManager()

    /**
     * Incremented once by every reset.
     */
    var generation: Long = 0
    @JvmField
    var active =
        false
    /**
     * Starts from settings.isQuizOverlayPaused(). close() sets it false and hideTemporarily() sets it
     * true.
     */
    var pendingShow: Boolean = settings.isQuizOverlayPaused()

    // Last known accessibility window id of the card.
    var lastWindowId: Int = -1

    /**
     * Needs container and a pending question in settings, or it returns without changes. With a
     * non-null item it shows only the round-choice view; otherwise it builds the full question
     * card.
     */
    fun showQuestion(item: RoundChoice?) {
        val root = container ?: return
        val question = settings.getPendingQuestion() ?: return
        val store = settings.questionImages
        val type = question.type
        val aiGrade = question.aiGrade

        // Disposes helpers of the card being replaced before its views are removed, so no
        // recognizer, picker, scratchpad or attempt outlives them.
        resultPanel = null
        answerView = null
        bottomPanel = null
        taskQueue.dismiss()
        sessionCache.hideScratchpad()
        answerInput?.cancelRecognition()
        answerInput = null
        pickerDialog?.close()
        pickerDialog = null
        keyListener?.let { settings.clearAttempt(it) }
        keyListener = null
        currentQuestion = question
        // Reloaded from the store so text typed before a rebuild reappears.
        lastInput = settings.getPendingDraft()
        settingsListener?.stop()
        settingsListener = null

        root.removeAllViews()

        currentItem = item
        val context: Context = service
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            )

        if (item != null) {
            // These two views are not created in round-choice mode, so their references are
            // cleared.
            submitButton = null
            statusText = null
            root.addView(
                roundChoiceView(context, item, QuizTaskLambda(14, this, item) as (Boolean) -> Unit),
                params,
            )
            return
        }

        val host = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val scrollView = wrapInScroll(host, 640, false)
        // Zero height with weight 1 lets the scroll area take all of the root's remaining height.
        root.addView(
            scrollView,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )

        // Answered count over target, e.g. 3 answered of 10 gives "3/10".
        val progressText = settings.getRoundAnswered().toString() + "/" + settings.getRoundTarget()
        host.addView(
            createTextView(progressText, 16f, ColorPalette.orangeDark).apply {
                typeface = Typeface.DEFAULT_BOLD
            },
        )

        val questionContent =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dpToPx(14), 0, dpToPx(12))
            }
        host.addView(
            questionContent,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val title =
            createTextView(
                question.getDisplayTitle(settings.getRoundAnswered() + 1),
                14f,
                ColorPalette.orangeDark,
            )
        title.typeface = Typeface.DEFAULT_BOLD
        title.setPadding(0, 0, 0, dpToPx(5))
        questionContent.addView(title)

        // A blank hint yields null, and then no hint line is added.
        val topicHint = settings.getCatalogTopicHint(question).takeUnless { it.isBlank() }
        if (topicHint != null) {
            questionContent.addView(
                createTextView(topicHint, 15f, ColorPalette.slate500).apply {
                    setPadding(0, 0, 0, dpToPx(5))
                },
            )
        }

        // Prompt / stem
        for (part in question.getContentParts() as List<QuestionPart?>) {
            if (part is TextValue) {
                questionContent.addView(
                    createTextView(part.value, 24f, ColorPalette.slate900).apply {
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setLineSpacing(dpToPx(5).toFloat(), 1.0f)
                    },
                )
            } else {
                // Every non-text part is handled as an image.
                val image = part as ImageItem
                // Any failure while loading or showing the image adds a text line asking for a
                // parent instead.
                runCatching {
                    val bitmap = DownsampledBitmap(store.fileFor(image.id), question.content != null)
                    val imageView =
                        ImageView(context).apply {
                            setImageBitmap(bitmap.bitmap)
                            adjustViewBounds = true
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            contentDescription =
                                if (image.alt.isBlank()) {
                                    context.getString(R.string.lorrevel_image_preview_open)
                                } else {
                                    image.alt
                                }
                            isFocusable = true
                            // The tap handler receives the card host and the decoded bitmap.
                            setOnClickListener(UiClickListener(this@LorreVelOverlay, host, bitmap, 4))
                        }
                    questionContent.addView(
                        imageView,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ).apply {
                            topMargin = dpToPx(12)
                        },
                    )
                }.onFailure {
                    questionContent.addView(
                        createTextView("图片无法显示，请联系家长", 15f, ColorPalette.slate900),
                    )
                }
            }
        }

        // Answer input area
        if (question.needsTypedAnswer()) {
            val inputRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
            questionContent.addView(
                inputRow,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = dpToPx(14)
                },
            )
            val text = EditText(context)
            // The hint depends on the question type; any type other than the two named gets the
            // generic hint.
            text.hint =
                when (type) {
                    "image-set" -> "请按题号填写答案"
                    "short-answer" -> "请用自己的话作答"
                    else -> "请输入答案"
                }
            text.setText(lastInput)
            text.isSingleLine = false
            text.maxLines = 5
            text.imeOptions = text.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // AI-graded answers are cut at 200 characters, all others at 500.
            text.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(if (aiGrade) 200 else 500))
            // FieldWatcher kind 4 is handed every edit of the field.
            text.addTextChangedListener(FieldWatcher(4, this))
            inputRow.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            answerView = text

            // Voice input shares the row with the field and writes into it.
            answerInput = VoiceInput(inputRow, text, DeferredAction(this, 3), null)
        } else {
            // Multi-choice uses checkboxes in a plain column, because a RadioGroup would allow
            // only one checked button.
            val useCheckbox = type == "multi"
            val radioGroup: LinearLayout =
                if (useCheckbox) {
                    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                } else {
                    RadioGroup(context)
                }
            var optionIndex = 0
            for (optionParts in question.getOptionParts() as List<List<QuestionPart>>) {
                optionIndex++
                val label = (64 + optionIndex).toChar().toString()
                val button: CompoundButton =
                    if (useCheckbox) {
                        CheckBox(context)
                    } else {
                        RadioButton(context)
                    }
                // A RadioGroup tracks its checked button by view id, so each button needs a unique
                // one.
                button.id = View.generateViewId()
                // The letter is stored as the tag so listeners can read which option a button
                // stands for.
                button.tag = label
                button.text =
                    SpannableStringBuilder("$label  ").append(
                        renderBlocks(context, store, optionParts),
                    )
                button.textSize = 18f
                button.setTextColor(ColorPalette.slate900)
                button.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
                button.background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    setCornerRadius(dpToPx(16).toFloat())
                }
                button.isChecked =
                    if (useCheckbox) {
                        lastInput.contains(label, ignoreCase = false)
                    } else {
                        lastInput == label
                    }
                onClickWithoutSound(button, DataLoader(0) as () -> Unit)
                if (useCheckbox) {
                    // Checkboxes report each toggle with their own letter; radio buttons report
                    // through the group listener added after the loop.
                    button.setOnCheckedChangeListener(ToggleListener(2, this, label))
                }
                radioGroup.addView(
                    button,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = dpToPx(10)
                    },
                )
            }
            if (radioGroup is RadioGroup) {
                radioGroup.setOnCheckedChangeListener(OptionCheckListener(1, this))
            }
            questionContent.addView(radioGroup)
            answerView = radioGroup
        }

        if (aiGrade) {
            // A saved image is restored only when it was saved for this same question id.
            val hint = pendingResult?.takeIf { it.first == question.id }?.second
            val selector =
                ImageAnswerPanel(
                    questionContent,
                    true,
                    DeferredAction(this, 0),
                    DataLoader(0),
                    ActionRunner(2, questionContent),
                )
            selector.setImageUrl(hint)
            pickerDialog = selector
        }

        // Cleared right after use, so a saved image is restored at most once.
        pendingResult = null
        answerSelector = if (aiGrade) AiCommentPanel(questionContent, GateController(9, this)) else null

        host.addView(
            Space(context),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )

        val actionBar =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
        host.addView(
            actionBar,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        bottomPanel = actionBar

        actionBar.addView(
            LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    createTextView(
                        if (question.isImageSet()) {
                            "可按题号填写答案，或上传作答图片"
                        } else if (aiGrade) {
                            "可填写、选择或上传答案图片"
                        } else {
                            "请选择或输入答案"
                        },
                        15f,
                        ColorPalette.orangeDark,
                    ),
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f,
                    ),
                )
                // The message view is child 0 of this row, so it is kept as statusText for later
                // updates.
                statusText = (getChildAt(0) as TextView)
                addView(
                    scratchpadButton(
                        context,
                        MultiModeCallback(this@LorreVelOverlay, root, question, 5) as (View) -> Unit,
                    ),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        marginStart = dpToPx(6)
                    },
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )

        val submitBtn = Button(context)
        submitBtn.text = "提交答案"
        submitBtn.textSize = 18f
        submitBtn.setTextColor(Color.WHITE)
        submitBtn.background = GradientDrawable().apply {
            setColor(ColorPalette.systemGreenLight)
            setCornerRadius(dpToPx(16).toFloat())
        }
        // Click sound is off, as on the option buttons.
        submitBtn.isSoundEffectsEnabled = false
        // ClickDispatcher kind 17 receives the question this card was built for.
        submitBtn.setOnClickListener(
            ClickDispatcher(17, this, question),
        )
        actionBar.addView(
            submitBtn,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(54),
            ).apply {
                topMargin = dpToPx(12)
            },
        )
        submitButton = submitBtn

        val deferredButton =
            createTextView("家长放行", 14f, ColorPalette.systemBlueDark)
        deferredButton.gravity = Gravity.CENTER
        deferredButton.setPadding(0, dpToPx(12), 0, dpToPx(6))
        // The parent-release text acts as a button through ActionClickListener2 kind 8.
        deferredButton.setOnClickListener(
            ActionClickListener2(8, this),
        )
        actionBar.addView(deferredButton)

        // Built last, so it gets the finished content, scroll view and image store.
        resultPanel = QuizResultPanel(root, questionContent, scrollView, store, QuizTaskLambda(15, this, root))
    }

    /**
     * Does nothing without a result panel or while it is already visible, so the outcome is
     * recorded once per shown result.
     */
    fun showResult(question: QuizQuestion, outcome: AnswerOutcome) {
        val correct = outcome.correct
        val panel = resultPanel ?: return
        if (panel.panel.visibility == View.VISIBLE) return

        getAppComponent(service).recordUsage(
            if (correct) "correct" else "wrong",
            settings.getCurrentDate(),
            question,
        )

        answerInput?.cancelRecognition()
        answerView?.clearFocus()
        // The answer view is disabled, and for a radio group or checkbox column each direct child
        // is too.
        answerView?.setEnabled(false)
        (answerView as? LinearLayout)?.let { group ->
            for (i in 0..<group.childCount) group.getChildAt(i).setEnabled(false)
        }

        // Hides the keyboard and the action bar so the result panel has the space.
        overlayView?.let { ViewCompat.getWindowInsetsController(it)?.hide(WindowInsetsCompat.Type.ime()) }
        bottomPanel?.visibility = View.GONE

        // DeferredAction kind 2 is the step run after the result.
        panel.showResult(question, outcome, DeferredAction(this, 2))

        // Without an attached host view the animation is skipped, but the result panel still
        // shows.
        val host = overlayView ?: return
        transitionHelper.startHostAnimation(
            host,
            celebrationFor(question.type, correct),
            if (correct) AnswerResult.CORRECT else AnswerResult.WRONG,
            DataLoader(0),
        )
    }

    /**
     * Throttled: if muteMedia succeeds, the next try is allowed after 250 ms; if it fails, after
     * 5000 ms. Only a failed mute can send the pause key, and only once until close clears
     * mediaKeySent. For example, a failed mute at t=1000 sends the pause key and blocks calls
     * until t=6000.
     */
    fun pressMediaKey() {
        val now = SystemClock.elapsedRealtime()
        if (now < nextMediaKeyTime) return
        val muted = lockChecker.muteMedia()
        nextMediaKeyTime = now + (if (muted) 250L else 5000L)
        if (muted) return

        AppLog.logger.m()
        if (mediaKeySent) return
        // A down event followed by an up event forms one complete key press.
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)
        audioManager.dispatchMediaKeyEvent(down)
        audioManager.dispatchMediaKeyEvent(
            KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE),
        )
        mediaKeySent = true
    }

    var nextMediaKeyTime = 0L
    var mediaKeySent = false

    fun isResultShowing(): Boolean {
        val result = resultPanel ?: return false
        return result.panel.visibility == View.VISIBLE
    }

    fun isScreenUnlocked(): Boolean {
        val power = service.getSystemService(PowerManager::class.java)!!
        val keyguard = service.getSystemService(KeyguardManager::class.java)!!
        // All three must hold: screen interactive, keyguard not shown and device not locked.
        return power.isInteractive &&
            !keyguard.isKeyguardLocked &&
            !keyguard.isDeviceLocked
    }

    // True if the given accessibility window is the card's or the open image picker dialog's.
    fun isOwnWindow(windowId: Int): Boolean {
        // Refreshes lastWindowId from the card's node on every call. A negative id, or no
        // container, keeps the last known value.
        container?.createAccessibilityNodeInfo()?.let { info ->
            if (info.windowId >= 0) {
                lastWindowId = info.windowId
            }
            info.recycle()
        }
        if (windowId < 0) return false
        if (windowId == lastWindowId) return true
        // Without a card match, only a showing picker dialog can still match, through its decor
        // view's window id.
        val picker = pickerDialog ?: return false
        val shown = picker.dialog
        if (shown == null || !shown.isShowing || windowId < 0) return false
        val info = picker.dialog?.window?.decorView?.createAccessibilityNodeInfo() ?: return false
        val matches = info.windowId == windowId
        info.recycle()
        return matches
    }

    fun close() {
        // Throws IllegalStateException off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Both are cleared before reset, so a full close never restores the card or its picked
        // image.
        pendingShow = false
        pendingResult = null
        reset()
        if (hasAudioFocus) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        }
        hasAudioFocus = false
        lockChecker.restoreMedia()
        // Resets the throttle so the next pressMediaKey acts at once and may send the pause key
        // again.
        nextMediaKeyTime = 0L
        mediaKeySent = false
        settings.clearOverlayPauseIfSet()
    }

    /**
     * Takes the card down but sets pendingShow and saves the picked image, so the same question
     * can come back. Does nothing when no card is shown.
     */
    fun hideTemporarily() {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (container == null) return
        pendingShow = true
        val questionId = currentQuestion?.id
        val imageUrl = pickerDialog?.imageUrl
        pendingResult =
            if (questionId != null && imageUrl != null) Pair(questionId, imageUrl) else null
        reset()
    }

    fun saveDraft() {
        val question = currentQuestion ?: return
        // Failures while queuing the draft are ignored.
        runCatching { settings.queueDraftUpdate(question.id, lastInput) }
    }

    /**
     * Disposes every helper and view of the current card and makes the overlay inactive.
     */
    fun reset() {
        // Cancelled first so the pending task cannot run against a card that is being torn down.
        mainHandler.removeCallbacks(dismissRunnable)
        taskQueue.dismiss()
        sessionCache.hideScratchpad()
        answerInput?.cancelRecognition()
        answerInput = null
        pickerDialog?.close()
        pickerDialog = null

        keyListener?.let { settings.clearAttempt(it) }
        keyListener = null
        transitionHelper.cancelPending()
        resultPanel?.hide()
        resultPanel = null
        answerView = null
        bottomPanel = null
        dialog?.dismiss()
        dialog = null
        // The draft is saved here, before currentQuestion is cleared below.
        currentQuestion?.let { question ->
            runCatching { settings.queueDraftUpdate(question.id, lastInput) }
        }
        overlayView?.takeIf { it.isAttachedToWindow }?.let {
            // Removal failures are ignored, and the reference is cleared either way.
            runCatching { windowManager.removeViewImmediate(it) }
        }
        settingsListener?.stop()
        settingsListener = null
        answerSelector = null
        overlayView = null
        container = null
        currentQuestion = null
        statusText = null
        submitButton = null
        currentItem = null
        generation++
        active = false
    }

    // ── UI construction ──────────────────────────────────────────────────────

    fun createTextView(text: String?, sp: Float, color: Int) =
        TextView(service).apply {
            this@apply.text = text
            this@apply.textSize = sp
            setTextColor(color)
        }

    /**
     * Truncates toward zero: 12 dp at density 2.625 is 31.5, which gives 31 px.
     */
    fun dpToPx(dp: Int) = (dp * service.resources.displayMetrics.density).toInt()

    @JvmField
    val dismissRunnable =
        PollingTask(4, this)

    // The names the show step (monitor.DeferredAction kinds 2-4) reads for the members above.
    val context: Context get() = service
    val handler: Handler get() = mainHandler
    val pendingTask: PollingTask get() = dismissRunnable
    var rootView: FrameLayout?
        get() = overlayView
        set(value) { overlayView = value }
    var contentView: LinearLayout?
        get() = container
        set(value) { container = value }

    fun canShow(): Boolean = isScreenUnlocked()

    /**
     * A full close, not the temporary hide.
     */
    fun hide() = close()

    /** Shows the gate's current question again and restarts polling (DeferredAction kind 2). */
    fun refresh() {
        DeferredAction(this, 2).invoke()
    }

    // The names MathLockService uses.
    fun release() = close()

    fun matchesWindow(windowId: Int): Boolean = isOwnWindow(windowId)

    /**
     * After the screen is unlocked, brings back a card that hideTemporarily() took down: the show
     * step of monitor.DeferredAction kind 4 (it needs pendingShow and an unlocked screen).
     */
    fun resumeAfterUnlock() {
        monitor.DeferredAction(0, this, LorreVelOverlay::class.java, "resumeAfterUnlock", "resumeAfterUnlock()V", 0, 0, 4).invoke()
    }
}
