package app.lorrevel.ui2

import app.lorrevel.ui.AiCommentPanel
import app.velbetra.android.lorrevel.QuizActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/* The tutor session store and the marking task under the names SubmitQuestionCoroutine uses. */

typealias ChatSessionStore = ChatStore

/** The current tutor session. */
internal fun ChatStore.current(): AiSnapshot = loadState()

/** Runs QuizLaunchCoroutine (the marking of one written answer) and hands back its result. */
internal class GradeAnswerCoroutine(
    private val repository: TutorRepository,
    private val session: AiSnapshot,
    private val question: QuizQuestion,
    private val text: String,
    private val source: String?,
    private val task: StreamBuffer,
    private val activity: QuizActivity,
    private val judgeResult: AnswerAttempt,
    private val panel: AiCommentPanel,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun grade(): Result<Pair<AnswerGrade?, String>> = coroutineScope {
        val launch = QuizLaunchCoroutine(repository, session, question, text, source, task, activity, judgeResult, panel, null)
        val value = ((launch as suspend CoroutineScope.() -> Any?).invoke(this) as c1.e_2<*>).a
        c1.e_2.a(value)?.let { Result.failure(it) } ?: Result.success(value as Pair<AnswerGrade?, String>)
    }
}
