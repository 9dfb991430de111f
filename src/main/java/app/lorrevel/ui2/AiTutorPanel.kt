package app.lorrevel.ui2

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * The AI tutor sheet ("AI伴学") over a screen: a conversation list, a text field with voice input
 * and a picture attachment, and replies that stream in from [TutorRepository]. With a [question]
 * it guides through that question; without one it is a free chat. [initialImage] is the child's
 * scratchpad, sent along as the first attachment.
 */
class AiTutorPanel(
    @JvmField val host: GateActivityBase,
    @JvmField val question: QuizQuestion?,
    @JvmField val permissionRequest: Function2<Any?, Any?, Any?>,
    @JvmField val initialImage: Bitmap?,
) {
    /** Without a scratchpad picture (the Java callers pass a default mask in its place). */
    constructor(host: GateActivityBase, question: QuizQuestion?, permissionRequest: Function2<Any?, Any?, Any?>, @Suppress("UNUSED_PARAMETER") mask: Int) :
        this(host, question, permissionRequest, null)

    @JvmField val history = TutorRepository(host, 1)
    /** The scratchpad picture as a request image, built on first use. */
    @JvmField val resultHolder: Lazy<Any?> = lazy(ChatActionTask(this, 3) as () -> Any?)
    @JvmField val bubblesById = HashMap<String, Pair<TextView?, TextView>>()
    private val handler = Handler(Looper.getMainLooper())

    @JvmField var overlay: View? = null
    lateinit var messages: ViewGroup
    @JvmField var welcome: View? = null
    lateinit var input: TextView
    @JvmField var counterLabel: TextView? = null
    @JvmField var messageScroll: ScrollView? = null
    @JvmField var micButton: View? = null
    @JvmField var speakingView: TextView? = null
    @JvmField var tts: TextToSpeech? = null
    @JvmField var recognizer: SpeechRecognizer? = null
    /** True once the child stopped speaking and the recognizer is finishing. */
    @JvmField var listening = false
    @JvmField var voicePromptDialog: Dialog? = null
    @JvmField var pendingRequestId: String? = null
    private var sendButton: TextView? = null
    private var attachmentChip: TextView? = null
    var attachment: AiRequestImage? = null
        private set

    fun isPanelShowing(): Boolean = overlay != null

    fun isBusy(): Boolean = pendingRequestId != null

    /** Opens the sheet in [frame], or over the whole screen when null. */
    fun showPanel(frame: FrameLayout?) {
        if (isPanelShowing()) return
        val root = frame ?: host.requireViewById<FrameLayout>(android.R.id.content)
        val sheetFrame = FrameLayout(host)
        sheetFrame.setBackgroundColor(Color.argb(110, 0, 0, 0))
        sheetFrame.isClickable = true
        val container = LinearLayout(host)
        container.orientation = LinearLayout.VERTICAL
        container.background = host.roundedBackground(Color.WHITE, 18)
        container.setPadding(host.dp(14), host.dp(12), host.dp(14), host.dp(12))
        container.isClickable = true

        val header = LinearLayout(host)
        header.gravity = Gravity.CENTER_VERTICAL
        val title = TextView(host)
        title.text = if (question == null) "AI伴学" else "AI伴学 · 答题指导"
        title.textSize = 18f
        title.setTextColor(ColorPalette.slate900)
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(action("新对话", ChatActionTask(this, 1)))
        header.addView(action("关闭", ChatActionTask(this, 2)))
        container.addView(header)

        val scroll = ScrollView(host)
        val list = LinearLayout(host)
        list.orientation = LinearLayout.VERTICAL
        val hello = TextView(host)
        hello.text = if (question == null) "想查词、问知识都可以，我陪你一起学。" else "说说你卡在哪一步，我给你提示，答案要你自己来写哦。"
        hello.setTextColor(ColorPalette.slate500)
        hello.setPadding(0, host.dp(12), 0, host.dp(12))
        val body = LinearLayout(host)
        body.orientation = LinearLayout.VERTICAL
        body.addView(hello)
        body.addView(list)
        scroll.addView(body)
        container.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val chip = TextView(host)
        chip.visibility = View.GONE
        chip.setTextColor(ColorPalette.indigo600)
        chip.setOnClickListener(ActionClickListener(this, 2))
        container.addView(chip)

        val count = TextView(host)
        count.visibility = View.GONE
        count.textSize = 12f
        count.setTextColor(ColorPalette.slate500)
        container.addView(count)

        val row = LinearLayout(host)
        row.gravity = Gravity.CENTER_VERTICAL
        row.addView(action("图片", ChatActionTask(this, 5)))
        row.addView(action("拍照", ChatActionTask(this, 4)))
        val mic = action("说话", ChatActionTask(this, 0))
        row.addView(mic)
        val field = EditText(host)
        field.hint = "输入你的问题"
        field.filters = arrayOf(InputFilter.LengthFilter(300))
        field.addTextChangedListener(FieldWatcher(1, this))
        row.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val send = TextView(host)
        send.text = "发送"
        send.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8))
        send.setOnClickListener(ActionClickListener(this, 0))
        row.addView(send)
        container.addView(row)

        val sheetParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM)
        sheetFrame.addView(container, sheetParams)
        sheetFrame.setOnClickListener(ActionClickListener(this, 1))

        messages = list
        welcome = hello
        input = field
        counterLabel = count
        messageScroll = scroll
        micButton = mic
        sendButton = send
        attachmentChip = chip
        overlay = sheetFrame
        activeInstance = WeakReference(this)

        // When the sheet goes, the panel is released and focus returns to the view that had it.
        val focusView = host.currentFocus
        val importance = root.importantForAccessibility
        sheetFrame.addOnAttachStateChangeListener(FocusRestoreListener(this, root, importance, focusView))
        ViewCompat.setOnApplyWindowInsetsListener(
            sheetFrame,
            InsetsListener(sheetFrame, container, listOf(header), Ref.BooleanRef(), this),
        )
        root.addView(sheetFrame, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        ViewCompat.requestApplyInsets(sheetFrame)
        updateSendState()
    }

    private fun action(label: String, onTap: () -> Any?): TextView {
        val view = TextView(host)
        view.text = label
        view.setTextColor(ColorPalette.indigo600)
        view.setPadding(host.dp(8), host.dp(8), host.dp(8), host.dp(8))
        view.setOnClickListener { onTap() }
        return view
    }

    fun dismissOverlay() {
        val view = overlay ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // Detaching runs FocusRestoreListener, which releases the panel; a view that never
        // attached is released here.
        if (overlay != null) {
            overlay = null
            release()
        }
    }

    /** Stops speech and read-aloud and forgets the dialogs of a closed sheet. */
    fun release() {
        stopListening()
        tts?.shutdown()
        tts = null
        speakingView = null
        voicePromptDialog?.dismiss()
        voicePromptDialog = null
        if (activeInstance?.get() === this) activeInstance = null
    }

    /** The picture sent with the next question: a request image, or none for (null, null). */
    fun setAttachment(label: String?, data: String?) {
        attachment = if (data != null) AiRequestImage(label, data) else null
        val chip = attachmentChip ?: return
        val name = label ?: if (attachment != null) "图片" else null
        chip.visibility = if (name != null) View.VISIBLE else View.GONE
        chip.text = if (name != null) "已附：$name（点此移除）" else ""
        updateSendState()
    }

    /** The edited picture from the image dialog (a data URL). */
    fun attachEditedImage(data: String) {
        setAttachment("附件：孩子为本次提问上传的配图", data)
    }

    fun updateSendState() {
        val text = input?.text?.toString().orEmpty()
        sendButton?.isEnabled = !isBusy() && (text.isNotBlank() || attachment != null)
        sendButton?.alpha = if (sendButton?.isEnabled == true) 1f else 0.4f
    }

    fun sendQuestion() {
        val field = input ?: return
        if (isBusy()) return
        val text = field.text.toString().trim()
        val picture = attachment
        if (text.isEmpty() && picture == null) return
        val key = UUID.randomUUID().toString()
        pendingRequestId = key
        val session = history.store.loadState()
        welcome?.visibility = View.GONE
        val childBubble = addBubble("我", if (text.isEmpty()) "[图片]" else text, true)
        field.text = ""
        setAttachment(null, null)

        val placeholder = LinearLayout(host)
        val status = TextView(host)
        status.text = "AI 正在思考…"
        status.setTextColor(ColorPalette.slate500)
        placeholder.addView(status)
        messages?.addView(placeholder)
        scrollToBottom()

        val stopFlag = Ref.BooleanRef()
        val running = Ref.BooleanRef()
        val pending = StringBuilder()
        val bubbleRef = Ref.ObjectRef<TextView?>()
        val finalRef = Ref.ObjectRef<String>()
        val printer = AiStreamPrinter(stopFlag, this, session, running, pending, bubbleRef, handler, finalRef, placeholder, key, childBubble)
        val answer = AnswerCoroutine(
            this, session, stopFlag, picture?.data, text, handler, key, pending, printer, placeholder, childBubble,
            bubbleRef, running, false, text, null, finalRef,
        )
        host.lifecycleScope.launch { answer.invoke(this) }
        updateSendState()
    }

    fun addBubble(sender: String, text: String, isChild: Boolean): TextView {
        val bubble = TextView(host)
        bubble.text = text
        bubble.textSize = 15f
        bubble.setTextColor(ColorPalette.slate900)
        bubble.contentDescription = sender
        bubble.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8))
        bubble.background = host.roundedBackground(if (isChild) ColorPalette.indigo50 else ColorPalette.slate50, 12)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = if (isChild) Gravity.END else Gravity.START
        params.topMargin = host.dp(6)
        messages?.addView(bubble, params)
        scrollToBottom()
        return bubble
    }

    fun addReadAloudButton(bubble: TextView, text: String) {
        val list = messages ?: return
        val button = TextView(host)
        button.text = "朗读"
        button.textSize = 12f
        button.setTextColor(ColorPalette.indigo600)
        button.setOnClickListener(UiClickListener(this, bubble, text, 0))
        list.addView(button, list.indexOfChild(bubble) + 1)
        bubble.tag = button
    }

    fun scrollToBottom() {
        messageScroll?.post(MessageScrollTask(this, 0))
    }

    fun finishRequest(requestId: String) {
        if (pendingRequestId == requestId) pendingRequestId = null
        updateSendState()
    }

    fun removeBubble(view: TextView) {
        (view.tag as? View)?.let { messages?.removeView(it) }
        messages?.removeView(view)
        if (speakingView === view) {
            tts?.stop()
            speakingView = null
        }
    }

    /** Removes the question and reply of one request from the list. */
    fun removeMessage(requestId: String) {
        val (asked, reply) = bubblesById.remove(requestId) ?: return
        asked?.let { removeBubble(it) }
        removeBubble(reply)
    }

    /** Picture permissions first, then the camera or gallery picker. */
    fun requestSpeechPermissions(camera: Boolean) {
        val permissions = if (camera) {
            arrayOf("android.permission.CAMERA")
        } else if (Build.VERSION.SDK_INT >= 33) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        } else {
            arrayOf("android.permission.READ_EXTERNAL_STORAGE")
        }
        permissionRequest.invoke(permissions, DialogAction(this, camera, 0))
    }

    /** Listens with the platform recognizer; [onDevice] prefers on-device recognition. */
    fun startRecognizer(onDevice: Boolean, restartOnError: Boolean) {
        stopListening()
        val speech = if (onDevice && Build.VERSION.SDK_INT >= 31) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(host)
        } else {
            SpeechRecognizer.createSpeechRecognizer(host)
        }
        recognizer = speech
        listening = false
        speech.setRecognitionListener(SpeechListener(this, speech, restartOnError))
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice)
        speech.startListening(intent)
    }

    /** Without a recognizer: the keyboard opens so its own voice key can be used. */
    fun startVoiceInput() {
        val field = input ?: return
        field.requestFocus()
        val keyboard = host.getSystemService(InputMethodManager::class.java)
        keyboard?.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        showToast(host, "可以点输入法上的话筒说话", false)
    }

    fun stopListening() {
        recognizer?.destroy()
        recognizer = null
        listening = false
        micButton?.scaleX = 1f
        micButton?.scaleY = 1f
    }

    /** Puts recognized speech at the cursor. */
    fun insertText(text: String?) {
        val field = input as? EditText ?: return
        if (text.isNullOrBlank()) return
        val at = field.selectionEnd.coerceAtLeast(0)
        field.text.insert(at, text)
        field.setSelection((at + text.length).coerceAtMost(field.text.length))
    }

    companion object {
        /** The sheet shown last, for messages that must reach whichever sheet is open. */
        @JvmField
        var activeInstance: WeakReference<AiTutorPanel>? = null

        /** Full height while the keyboard is up (the [views] then hide), else 82 % of [frame]. */
        @JvmStatic
        fun updateSheetLayout(frame: FrameLayout, container: LinearLayout, views: List<*>, imeVisible: Ref.BooleanRef, screen: AiTutorPanel) {
            val params = container.layoutParams as FrameLayout.LayoutParams
            val height = frame.height - frame.paddingTop - frame.paddingBottom
            params.height = if (imeVisible.element || height <= 0) ViewGroup.LayoutParams.MATCH_PARENT else (height * 0.82f).toInt()
            container.layoutParams = params
            for (view in views) (view as View).visibility = if (imeVisible.element) View.GONE else View.VISIBLE
            if (imeVisible.element) screen.scrollToBottom()
        }
    }
}
