package core

/** Set by the quiz page while it waits for a package: returns true once that package is ready. */
object QuizRegistry {
    @JvmField
    @Volatile
    var readyCheck: ((String) -> Boolean)? = null
}
