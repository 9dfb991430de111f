package monitor

import core.QuizGateStore

/** kind 1: whether the gate of [packageName] still asks for the quiz. */
class VerifyCodeTask(
    private val kind: Int,
    private val gate: QuizGateStore,
    private val packageName: String,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        1 -> gate.isActive()
        else -> false
    }
}
