package app.velbetra.android.lorrevel

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.lorrevel.ui.AiCommentPanel
import app.lorrevel.ui2.AnswerAttempt
import app.lorrevel.ui2.AnswerOutcome
import app.lorrevel.ui2.AnswerResult
import app.lorrevel.ui2.AppVisit
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.CategoryPresets
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.FieldWatcher
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.GateState
import app.lorrevel.ui2.ImageAnswerPanel
import app.lorrevel.ui2.ImagePreviewOverlay
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.OptionCheckListener
import app.lorrevel.ui2.PollingTask
import app.lorrevel.ui2.QuestionSpeaker
import app.lorrevel.ui2.QuizActionTask
import app.lorrevel.ui2.QuizCallback
import app.lorrevel.ui2.QuizQuestion
import app.lorrevel.ui2.QuizRunnable
import app.lorrevel.ui2.QuizSubmitTask
import app.lorrevel.ui2.ResumeQuizCheck
import app.lorrevel.ui2.RoundChoice
import app.lorrevel.ui2.roundChoiceView
import app.quiz.tasks.QuizTaskLambda
import app.lorrevel.ui2.SoundEffects
import app.lorrevel.ui2.TextValue
import app.lorrevel.ui2.QuestionPart
import app.lorrevel.ui2.ImageItem
import app.lorrevel.ui2.DownsampledBitmap
import cn.zilvbaoapp.android.R
import app.lorrevel.ui2.ToggleListener
import app.lorrevel.ui2.ToneColors
import app.lorrevel.ui2.UnlockTarget
import app.lorrevel.ui2.VoiceInput
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * The quiz screen shown over a blocked app. The child answers the pending questions of the local
 * bank; once the gate no longer asks for a quiz the blocked app named by "timed-return-package"
 * gets an unlock grant and the child is sent back to it.
 */
class QuizActivity : GateActivityBase() {

    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val handler = mainHandler

    // Screen state read by the polling loop and the submit task.
    @JvmField var penaltyShown = false
    @JvmField var judging = false
    @JvmField var handledIntent: Intent? = null
    @JvmField var lastIntent: Intent? = null
    @JvmField var launchIntent: Intent? = null
    @JvmField var penaltyDialog: Dialog? = null
    @JvmField var timedReturnReported = false
    @JvmField var lastUsageKey: Pair<*, *>? = null
    @JvmField var lastWrongAnswer: String? = null
    @JvmField var feedbackVisible = false

    // The question on screen and the child's input for it.
    @JvmField var currentQuestion: QuizQuestion? = null
    @JvmField var answerText: String = ""
    @JvmField var draft: String = ""
    @JvmField var selectedTag: String = ""
    @JvmField var selectedOptions: String = ""

    // Views of the question card.
    @JvmField var content: LinearLayout? = null
    @JvmField var restView: View? = null
    @JvmField var feedbackText: TextView? = null
    lateinit var feedbackBox: View
    lateinit var answerActions: View
    @JvmField var submitButton: Button? = null
    @JvmField var answerInput: View? = null
    @JvmField var answerWatcher: VoiceInput? = null
    @JvmField var aiGuide: ImageAnswerPanel? = null
    @JvmField var speechReader: AiCommentPanel? = null
    @JvmField var quizObserver: AnswerAttempt? = null
    @JvmField var timerSession: QuestionSpeaker? = null
    @JvmField var speechSession: app.lorrevel.ui2.AiClient? = null
    @JvmField var renderJob: Any? = null
    @JvmField val imageViewer = ImagePreviewOverlay()
    @JvmField val imageOverlay = imageViewer
    val tutor = app.lorrevel.ui2.ScratchpadHost()

    // Parked permission requests, run from the result callbacks.
    @JvmField var voiceAction: (() -> Unit)? = null
    @JvmField var permissionRequest: Runnable? = null
    val voicePermission = registerForActivityResult(ActivityResultContracts.RequestPermission(), QuizCallback(this, 0) as androidx.activity.result.ActivityResultCallback<Boolean>)
    val aiPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), QuizCallback(this, 1) as androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>)

    // The draft is saved 300 ms after the last change of typed text or choice.
    @JvmField val answerDebounce = QuizRunnable(this, 1)
    @JvmField val runnable: Runnable = answerDebounce
    @JvmField val selectionRunnable: Runnable = answerDebounce

    @JvmField val pollTask = PollingTask(3, this)

    val submit: Button
        get() = submitButton!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        current = this
        isActive = true
        launchIntent = null
        // Keeps the orientation of the app the quiz covers when auto-rotate is off.
        requestedOrientation = intent.getIntExtra("timed-display-orientation", ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        val sheet = GateActivityBase.createSheet(this, "答题时间", "答对题目后就可以继续使用。", true, null, null, null, 0)
        content = sheet
        buildQuestionView()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        requestedOrientation = intent.getIntExtra("timed-display-orientation", ActivityInfo.SCREEN_ORIENTATION_FULL_USER)
        timedReturnReported = false
        buildQuestionView()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        mainHandler.removeCallbacks(pollTask)
        mainHandler.post(pollTask)
    }

    override fun onPause() {
        resumed = false
        mainHandler.removeCallbacks(pollTask)
        mainHandler.removeCallbacks(answerDebounce)
        answerDebounce.run()
        super.onPause()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        answerWatcher?.cancelRecognition()
        timerSession?.stop()
        imageViewer.dismiss()
        if (instance === this) instance = null
        if (current === this) current = null
        isActive = instance != null
        super.onDestroy()
    }

    fun lorreVel(): LorreVel = session

    fun getGate(): LorreVel = session

    fun getSettings(): LorreVel = session

    fun getQuizStore(): LorreVel = session

    fun store(): LorreVel = session

    fun answerStore(): LorreVel = session

    /** The day of an early answer, passed as "early-day"; null for today's quiz. */
    fun getEarlyDay(): LocalDate? = intent.getStringExtra("early-day")?.let { LocalDate.parse(it) }

    fun isDeferredFromHome(): Boolean = intent.getBooleanExtra("deferred-from-home", false)

    /** Whether the gate's deferred quiz counts as blocking too: only for a quiz opened from home. */
    fun getGateTarget(): Boolean = isDeferredFromHome()

    /**
     * The question the store holds now; currentQuestion is the one on screen. For an early day
     * with none on screen yet, the day's active question.
     */
    fun getCurrentQuestion(): QuizQuestion? {
        val day = getEarlyDay()
        val shown = currentQuestion
        return if (day == null) session.getPendingQuestion() else if (shown != null) session.questionAfter(day, shown.id)
            else synchronized(session) { session.questionAtIndex(day, session.activeQuestionIndex(session.state) + 1) }
    }

    fun currentQuestion(): QuizQuestion? = currentQuestion

    fun isFeedbackVisible(): Boolean = feedbackVisible

    fun pendingReview(): String? = lastWrongAnswer

    fun refreshAiGuideState() {
        aiGuide?.let { it.addImageButton.isEnabled = !judging }
    }

    /**
     * Rebuilds the card for the store's current question. With no question left the round is
     * over and the result is handled as a finished submit.
     */
    fun buildQuestionView() {
        val root = content ?: return
        handledIntent = null
        restView = null
        answerWatcher?.cancelRecognition()
        answerWatcher = null
        aiGuide?.close()
        aiGuide = null
        speechReader = null
        quizObserver?.let { session.clearAttempt(it) }
        quizObserver = null
        timerSession?.stop()
        timerSession = null
        feedbackVisible = false
        root.removeAllViews()
        val question = getCurrentQuestion()
        currentQuestion = question
        if (question == null) {
            submitButton = null
            feedbackText = null
            // While the gate still asks for a quiz the round choice comes first; the polling loop
            // shows it. Otherwise the round is over.
            val state = runCatching { LorreVelHelper.sharedInstance.buildStatus(this) }.getOrNull()
            if (state != null && state.needsQuiz(getGateTarget())) {
                restView = addBodyText(root, "准备下一轮题目……", 18, ColorPalette.slate500)
                state.roundChoice?.let { showPenaltyDialog(it) }
                return
            }
            handleSubmitResult(true, null)
            return
        }
        draft = if (getEarlyDay() == null) session.getPendingDraft() else ""
        answerText = draft
        selectedTag = draft
        selectedOptions = draft

        val number = session.getRoundAnswered() + 1
        val target = session.getRoundTarget()
        val progress = addBodyText(root, if (target > 0) "第 $number / $target 题" else "第 $number 题", 15, ColorPalette.orangeDark)
        progress.typeface = Typeface.DEFAULT_BOLD
        // The round's progress bar fills to the questions answered so far.
        if (target > 0) {
            val bar = createProgressBar(root, ColorPalette.amber100, ColorPalette.orange, 8, ColorPalette.orangeDark)
            bar.post(app.lorrevel.ui2.ProgressAnimator(bar, number - 1, target))
        }

        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(16), dp(14), dp(16), dp(14))
        card.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = dp(18).toFloat()
        }
        root.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        val title = addBodyText(card, question.getDisplayTitle(number), 14, ColorPalette.orangeDark)
        title.typeface = Typeface.DEFAULT_BOLD
        val topic = session.getCatalogTopicHint(question)
        if (!topic.isNullOrBlank()) addBodyText(card, topic, 15, ColorPalette.slate500)
        for (part in question.getContentParts() as List<QuestionPart?>) {
            if (part is TextValue) {
                val stem = addBodyText(card, part.value, 24, ColorPalette.slate900)
                stem.typeface = Typeface.DEFAULT_BOLD
            } else if (part is ImageItem) {
                // A picture that cannot be read leaves a note in its place.
                runCatching {
                    val picture = DownsampledBitmap(session.questionImages.fileFor(part.id), question.content != null)
                    val image = ImageView(this)
                    image.setImageBitmap(picture.bitmap)
                    image.adjustViewBounds = true
                    image.contentDescription = part.alt.ifBlank { getString(R.string.lorrevel_image_preview_open) }
                    image.setOnClickListener { imageViewer.show(findViewById<android.widget.FrameLayout>(android.R.id.content)!!, card, picture, window) }
                    card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
                }.onFailure { addBodyText(card, "图片无法显示，请联系家长", 15, ColorPalette.slate900) }
            }
        }

        if (question.needsTypedAnswer()) {
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            card.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
            val edit = EditText(this)
            edit.hint = if (question.type == "short-answer") "请用自己的话作答" else "请输入答案"
            edit.setText(draft)
            edit.imeOptions = edit.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            edit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(if (question.aiGrade) 200 else 500))
            edit.addTextChangedListener(FieldWatcher(3, this))
            row.addView(edit, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            answerInput = edit
            // Without the mic permission the start action is parked and run once it is granted.
            answerWatcher = VoiceInput(row, edit, QuizActionTask(this, 1)) { start: Any? ->
                voiceAction = start as () -> Unit
                voicePermission.launch(Manifest.permission.RECORD_AUDIO)
            }
        } else {
            val multi = question.type == "multi"
            val group: LinearLayout = if (multi) LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } else RadioGroup(this)
            var index = 0
            for (option in question.options) {
                index++
                val label = (64 + index).toChar().toString()
                val button: CompoundButton = if (multi) CheckBox(this) else RadioButton(this)
                button.id = View.generateViewId()
                button.tag = label
                button.text = "$label  $option"
                button.textSize = 18f
                button.setTextColor(ColorPalette.slate900)
                button.isChecked = if (multi) draft.contains(label) else draft == label
                if (multi) button.setOnCheckedChangeListener(ToggleListener(1, this, label))
                group.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }
            if (group is RadioGroup) group.setOnCheckedChangeListener(OptionCheckListener(0, this))
            card.addView(group)
            answerInput = group
        }
        // Written and picture answers are marked by AI; the comment panel carries that result.
        if (question.aiGrade) {
            speechReader = AiCommentPanel(card, null)
        }

        val actions = LinearLayout(this)
        actions.orientation = LinearLayout.VERTICAL
        root.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        answerActions = actions
        val feedback = addBodyText(actions, "请选择或输入答案", 15, CategoryPresets.neutral.fg)
        feedback.setPadding(0, dp(12), 0, dp(4))
        feedbackText = feedback
        feedbackBox = feedback
        val button = Button(this)
        button.text = "提交答案"
        button.textSize = 18f
        button.setTextColor(Color.WHITE)
        button.background = GradientDrawable().apply {
            setColor(ColorPalette.systemGreenLight)
            cornerRadius = dp(16).toFloat()
        }
        button.setOnClickListener { QuizSubmitTask(this, question, 1).invoke() }
        actions.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)).apply { topMargin = dp(8) })
        submitButton = button
        updateSubmitButton()
    }

    /** Text answers take the typed text; choices take the picked letter or letters. */
    fun updateSubmitButton() {
        val question = currentQuestion ?: return
        if (!question.needsTypedAnswer()) {
            answerText = if (question.type == "multi") selectedOptions else selectedTag
        }
        draft = answerText
        submitButton?.alpha = if (answerText.isBlank() && !question.aiGrade) 0.6f else 1f
    }

    fun setInputEnabled(enabled: Boolean) {
        val input = answerInput ?: return
        input.isEnabled = enabled
        if (input is LinearLayout) {
            for (i in 0 until input.childCount) input.getChildAt(i).isEnabled = enabled
        }
    }

    fun showFeedback(text: String, tone: ToneColors, emphasize: Boolean) {
        val view = feedbackText ?: return
        view.text = text
        view.setTextColor(tone.fg)
        view.typeface = if (emphasize) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        view.visibility = View.VISIBLE
    }

    fun showNotice(text: String, tone: ToneColors, emphasize: Boolean) = showFeedback(text, tone, emphasize)

    fun showStatus(text: String, tone: ToneColors, emphasize: Boolean) = showFeedback(text, tone, emphasize)

    fun showTimerMessage(text: String) = showFeedback(text, CategoryPresets.info, false)

    /**
     * Marks the answer, plays its cue and moves on: a right answer, or one that may not be retried,
     * goes to the next question; a wrong answer that may be retried keeps the question.
     */
    fun showAnswerResult(question: QuizQuestion, outcome: AnswerOutcome) {
        SoundEffects.instance.play(this, if (outcome.correct) AnswerResult.CORRECT else AnswerResult.WRONG)
        if (outcome.correct) {
            lastWrongAnswer = null
            showFeedback("答对了！", CategoryPresets.success, true)
        } else {
            lastWrongAnswer = question.id
            showFeedback(if (outcome.reviewAdded) "答错了，这道题已加入错题本" else "答错了", CategoryPresets.error, true)
        }
        finishQuestion(outcome.correct, if (outcome.correct || outcome.questionFinished) null else question)
    }

    fun onGradeSaved(question: QuizQuestion, outcome: AnswerOutcome) = showAnswerResult(question, outcome)

    fun finishQuestion(correct: Boolean, retry: QuizQuestion?) {
        if (retry != null && retry == getCurrentQuestion()) {
            // The same question stays for another try once the wait is over.
            updateSubmitButton()
            return
        }
        showNextQuestion()
    }

    fun showNextQuestion() {
        val state = runCatching { LorreVelHelper.sharedInstance.buildStatus(this) }.getOrNull()
        if (state != null && getEarlyDay() == null && !state.needsQuiz(getGateTarget())) {
            handleSubmitResult(true, null)
            return
        }
        buildQuestionView()
    }

    fun finishQuiz() = handleSubmitResult(true, null)

    /**
     * The round is over when done is true: the blocked app is granted and opened again, or the
     * screen for the gate's new reason is shown. A message is shown otherwise.
     */
    fun handleSubmitResult(done: Boolean, message: String?) {
        if (!done) {
            if (message != null) showFeedback(message, CategoryPresets.warning, true)
            return
        }
        if (isFinishing) return
        handledIntent = intent
        mainHandler.removeCallbacks(pollTask)
        val state = runCatching { LorreVelHelper.sharedInstance.buildStatus(this) }.getOrNull()
        val reason = state?.reason ?: BlockReason.NONE
        val pkg = intent.getStringExtra("timed-return-package")
        if (reason == BlockReason.NONE && pkg != null) {
            synchronized(LorreVelHelper.spareInstance) {
                LorreVelHelper.unlockGrant = AppVisit(pkg, session.getRoundRevision(), SystemClock.elapsedRealtime() + 60_000L, false)
            }
            returnToApp(pkg)
            return
        }
        if (reason != BlockReason.NONE && reason != BlockReason.QUIZ) {
            LorreVelHelper.launchForReason(this, reason, null)
        }
        finishAndRemoveTask()
    }

    /** Opens the blocked app again: through child mode when it holds the phone, else directly. */
    fun returnToApp(pkg: String) {
        val controller = LorreVelHelper.getAppGraph(this)
        if (controller.isGranted()) {
            val check = ResumeQuizCheck(this, intent)
            lifecycleScope.launch {
                runCatching { controller.launchApp(this@QuizActivity, pkg, check) }
                    .onFailure { showMessage(it.message ?: "此应用暂时不可用") }
                finishAndRemoveTask()
            }
            return
        }
        val launch = packageManager.getLaunchIntentForPackage(pkg)
        if (launch != null) {
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finishAndRemoveTask()
    }

    /** A penalty after a timed return shows the remaining rest instead of the quiz. */
    fun showRestTimer(state: GateState) {
        val root = content ?: return
        if (restView == null) {
            root.removeAllViews()
            submitButton = null
            restView = addBodyText(root, "", 20, ColorPalette.slate900)
        }
        (restView as TextView).text = "先休息一下，还要 " + ((state.penaltyRemaining + 59999) / 60000) + " 分钟。"
    }

    /**
     * A pending round choice asks whether to answer this round now or later; the choice is applied
     * through QuizTaskLambda kind 12 and the close coroutine. A null choice closes the dialog.
     */
    fun showPenaltyDialog(choice: RoundChoice?) {
        if (choice == null) {
            penaltyDialog?.dismiss()
            penaltyDialog = null
            return
        }
        if (penaltyDialog?.isShowing == true || penaltyShown) return
        val dialog = AlertDialog.Builder(this)
            .setView(roundChoiceView(this, choice, QuizTaskLambda(12, this, choice) as (Boolean) -> Unit))
            .setCancelable(false)
            .show()
        penaltyDialog = dialog
        dialog.setOnDismissListener { if (penaltyDialog === dialog) penaltyDialog = null }
    }

    /** Voice input stopped for the scratchpad comes back once it closes on the same question. */
    fun restoreVoiceWatch(question: QuizQuestion, layout: android.widget.FrameLayout) {
        if (question == currentQuestion && layout.isAttachedToWindow) answerWatcher?.updateButtonState()
    }

    fun requestAiPermissions(permissions: Array<String>, onGranted: () -> Unit) = ensurePermissions(this, permissions, onGranted)

    /** Keeps this quiz to come back to after the screen is turned on and unlocked. */
    fun rememberPendingReturn() {
        if (intent.getStringExtra("timed-return-package") == null || isFinishing) return
        pendingReturn = UnlockTarget(intent, currentQuestion?.id ?: return, session.getRoundRevision(), null)
    }

    suspend fun canResumeTimedReturn(returnPackage: String?, launchedWith: Intent?): Boolean {
        val pkg = returnPackage ?: (launchedWith ?: intent).getStringExtra("timed-return-package") ?: return false
        return resumed && !isFinishing && LorreVelHelper.sharedInstance.buildStatus(this).reason == BlockReason.NONE && pkg.isNotEmpty()
    }

    companion object {
        @JvmField var instance: QuizActivity? = null
        @JvmField var current: QuizActivity? = null
        @JvmField var resumed = false
        @JvmField var isActive = false
        @JvmField var sharedState: Any? = null
        @JvmField var pendingReturn: UnlockTarget? = null

        val isRunning: Boolean
            get() = isActive

        @JvmStatic
        fun launch(activity: Activity, quiz: Any?, deferred: Boolean) {
            val intent = Intent(activity, QuizActivity::class.java).putExtra("deferred-from-home", deferred)
            if (quiz is LocalDate) intent.putExtra("early-day", quiz.toString())
            activity.startActivity(intent)
        }

        /**
         * After a timed return the quiz ends once the gate no longer blocks the app it came from:
         * the app is opened again.
         */
        @JvmStatic
        suspend fun checkTimedReturn(activity: QuizActivity, intent: Intent?) {
            val launchedWith = intent ?: activity.intent
            val pkg = launchedWith.getStringExtra("timed-return-package") ?: return
            if (activity.intent !== launchedWith || activity.isFinishing) return
            val state = LorreVelHelper.sharedInstance.buildStatus(activity)
            if (state.reason == BlockReason.NONE) {
                synchronized(LorreVelHelper.spareInstance) {
                    LorreVelHelper.unlockGrant = AppVisit(pkg, activity.session.getRoundRevision(), SystemClock.elapsedRealtime() + 60_000L, false)
                }
                activity.returnToApp(pkg)
            }
        }

        /** Runs onGranted at once when every permission is held, else asks for them first. */
        @JvmStatic
        fun ensurePermissions(activity: QuizActivity, permissions: Array<String>, onGranted: () -> Unit) {
            if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
                onGranted()
                return
            }
            activity.permissionRequest = Runnable {
                if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) onGranted()
                else activity.showMessage("权限未开启，请检查手机设置")
            }
            activity.aiPermissions.launch(permissions)
        }
    }
}
