package core

import app.velbetra.android.lorrevel.QuizActivity

/** Whether the quiz for a package is over. */
object QuizTracker {
    /** True once no quiz screen is up for [packageName]. */
    @JvmStatic
    fun isFinished(packageName: String): Boolean = !QuizActivity.resumed
}
