package core

/** The quiz gate of a package: active while the package needs a quiz before it opens. */
fun interface QuizGateStore {
    fun isActive(): Boolean
}
