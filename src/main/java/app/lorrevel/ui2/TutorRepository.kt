package app.lorrevel.ui2

import android.content.Context
import android.util.Base64
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AI tutor: reviews what the child asks, answers free questions and guides through quiz
 * questions (with the calculate_math tool), marks written answers, and keeps the tutor turns in
 * the session preferences that [ChatStore] reads. Prompts come from assets/ai-prompts.
 */
class TutorRepository(context: Context, @Suppress("UNUSED_PARAMETER") kind: Int) {
    private val context: Context = context.applicationContext

    /** The provider client with the stored AI settings. */
    @JvmField
    val client: AiClient = AiClient(this.context, 1)

    /** The tutor session: turns, summary and generation. */
    @JvmField
    val store: ChatStore = ChatStore(this.context)

    @JvmField
    val state: ChatStore = store

    /** Answer from the reply to an output review: valid when it found no violation. */
    class Verdict(@JvmField val valid: Boolean)

    /** True while [session] is still the current tutor session. */
    fun isCached(session: AiSnapshot): Boolean = store.isGeneration(session.generation)

    /**
     * A stream for one reply: its chunks go through the output review (prompt "output-review"
     * with [title] as the scene); a chunk that does not pass runs [onRecall] once.
     */
    fun createTask(title: String, onRecall: () -> Any?): StreamBuffer =
        StreamBuffer(app.quiz.tasks.QuizTaskLambda(3, this, title), onRecall)

    fun parseVerdict(raw: Any?): Verdict {
        val violation = extractJsonObject(raw as String).opt("violation")
        require(violation is Boolean)
        return Verdict(!violation)
    }

    /** The question's own picture (题目配图), then the child's [picture] (a data URL) labelled [label], as request images. */
    fun buildAttachments(question: QuizQuestion?, picture: String?, label: String): List<AiRequestImage> {
        val attached = listOfNotNull(picture?.let { AiRequestImage(label, it) })
        val image = question?.image
        if (image.isNullOrBlank()) return attached
        val data = if (image.startsWith("data:image/")) {
            image
        } else {
            val file = File(image)
            if (!file.isFile) return attached
            "data:image/jpeg;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        }
        return listOf(AiRequestImage("题目配图", data)) + attached
    }

    /** Checks the child's input before anything is answered (prompt "input-review"). */
    fun review(session: AiSnapshot, mode: ChatMode, input: String, question: QuizQuestion?, attachments: List<AiRequestImage>): AiReviewResult {
        val prompt = client.loadPrompt(
            "input-review",
            mapOf(
                "场景" to mode.label,
                "题目" to (question?.text ?: ""),
                "提问" to input.ifEmpty { "（只发了图片）" },
            ),
        )
        return client.askParsed(prompt, attachments, 2) { monitor.TextMapper(11).invoke(it) } as AiReviewResult
    }

    /** A free question; the reply streams to [onText] in parts. */
    fun chat(session: AiSnapshot, input: String, @Suppress("UNUSED_PARAMETER") picture: String?, onText: (String) -> Unit): String {
        val prompt = client.loadPrompt(
            "tutor-chat",
            mapOf(
                "对话记忆" to memory(session),
                "当前内容" to "",
                "孩子的问题" to input,
            ),
        )
        return client.askWithMathTool(prompt, emptyList(), onText)
    }

    /** Help with the quiz question on screen, without giving its answer away. */
    fun guideQuestion(
        session: AiSnapshot,
        question: QuizQuestion,
        input: String,
        attachments: List<AiRequestImage>,
        hasImage: Boolean,
        onText: (String) -> Unit,
    ): String {
        val prompt = client.loadPrompt(
            "tutor-guide",
            mapOf(
                "对话记忆" to memory(session),
                "题目" to question.text,
                "选项" to question.options.joinToString(" / "),
                "附图说明" to if (hasImage) "孩子附上了草稿图。" else "",
                "孩子的问题" to input.ifEmpty { "请看我附上的图。" },
            ),
        )
        return client.askWithMathTool(prompt, attachments, onText)
    }

    /**
     * Marks a written answer (prompt "answer-grade"). The explanation streams through [stream]
     * and to [onExplanation] as it arrives. The grade is true, false or null (unclear); null is
     * returned instead of a grade when [session] is no longer current.
     */
    fun gradeAnswer(
        session: AiSnapshot,
        question: QuizQuestion,
        answer: String,
        answerImage: String?,
        stream: StreamBuffer,
        onExplanation: (Any?) -> Any?,
    ): AnswerGrade? {
        val references = question.answers.map { it.toString() }.ifEmpty { listOf(question.answer) }
        val prompt = client.loadPrompt(
            "answer-grade",
            mapOf(
                "题目" to question.text.replace('\n', ' '),
                "选项" to question.options.joinToString(" / "),
                "参考答案" to references.joinToString(" / ").replace('\n', ' '),
                "孩子答案" to answer.replace('\n', ' '),
            ),
        )
        val images = buildAttachments(question, null, "题目配图") +
            listOfNotNull(answerImage?.takeIf { it.startsWith("data:image/") }?.let { AiRequestImage("孩子的作答图片", it) })
        val reply = StringBuilder()
        val emitted = Ref.ObjectRef<Any?>()
        emitted.element = ""
        val extractor = ExplanationExtractor(reply, this, emitted, stream, onExplanation)
        try {
            client.ask(prompt, images, extractor as (String) -> Unit)
        } finally {
            stream.flush()
        }
        val json = extractJsonObject(reply.toString())
        val correct = when (json.getString("verdict")) {
            "right" -> true
            "wrong" -> false
            "unclear" -> null
            else -> throw IllegalArgumentException("判题结果无效")
        }
        if (!isCached(session)) return null
        return AnswerGrade(correct, json.optString("explanation"), 4)
    }

    /**
     * Adds one tutor turn to the session, only while [session] is current and [allowed] still
     * answers true (a recalled reply is not kept). A retry does not count as a new chat.
     */
    fun saveTurn(session: AiSnapshot, question: String, answer: String, turnId: String?, isRetry: Boolean, allowed: () -> Any?): Boolean {
        synchronized(ChatStore.LOCK) {
            if (!isCached(session) || allowed() != true) return false
            val preferences = store.prefs
            // The stored turn carries no image flag, and none reaches saveTurn.
            val turn = AiChatTurn(turnId, question.take(300), answer.take(300), false)
            val entry = JSONObject().put("question", turn.question).put("answer", turn.answer)
            if (turn.turnId != null) entry.put("id", turn.turnId)
            val turns = JSONArray(preferences.getString("turns", "[]"))
            turns.put(entry)
            val transcript = store.loadTranscript()
            transcript.put(JSONObject(entry.toString()).put("at", System.currentTimeMillis()))
            return preferences.edit()
                .putString("turns", lastOf(turns, 20).toString())
                .putString("transcript", lastOf(transcript, 200).toString())
                .putInt("chatCount", preferences.getInt("chatCount", 0) + if (isRetry) 0 else 1)
                .commit()
        }
    }

    /** Drops the turn saved under [turnId] (a reply recalled after it was saved). */
    fun removeTurn(session: AiSnapshot, turnId: String) {
        synchronized(ChatStore.LOCK) {
            if (!isCached(session)) return
            val preferences = store.prefs
            val turns = JSONArray(preferences.getString("turns", "[]"))
            val transcript = store.loadTranscript()
            check(
                preferences.edit()
                    .putString("turns", without(turns, turnId).toString())
                    .putString("transcript", without(transcript, turnId).toString())
                    .commit(),
            )
        }
    }

    private fun memory(session: AiSnapshot): String {
        val turns = session.turns.joinToString("\n") { monitor.TextMapper(13).invoke(it) as String }
        return listOf(session.summary, turns).filter { it.isNotBlank() }.joinToString("\n")
    }

    companion object {
        /** The JSON object in a model reply: bare, inside ``` fences, or between other text. */
        @JvmStatic
        fun extractJsonObject(text: String): JSONObject {
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            require(start >= 0 && end > start) { "模型回复不是 JSON" }
            return JSONObject(text.substring(start, end + 1))
        }

        private fun lastOf(array: JSONArray, count: Int): JSONArray {
            val result = JSONArray()
            for (index in maxOf(0, array.length() - count) until array.length()) result.put(array.get(index))
            return result
        }

        private fun without(array: JSONArray, turnId: String): JSONArray {
            val result = JSONArray()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                if (item == null || item.optString("id") != turnId) result.put(array.get(index))
            }
            return result
        }
    }
}
