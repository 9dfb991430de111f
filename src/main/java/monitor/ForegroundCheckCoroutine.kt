/*
 * Runs one of two checks for a monitored app package, picked by label. Label 0 asks a verify task
 * on the IO dispatcher whether to go on. It then asks the service to open the app, and for
 * home-category packages, while quizzes and monitoring are active, it launches a quiz. Label 1
 * waits for the package's quiz to finish and reports whether monitoring and the gate are still
 * active.
 */
package monitor

import app.velbetra.android.service.MonitorService
import core.AppCategory
import core.QuizGateStore
import core.QuizTracker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import logging.AppLog

class ForegroundCheckCoroutine(
    @JvmField val label: Int,
    @JvmField val service: MonitorService,
    @JvmField val packageName: String,
    @JvmField val gate: QuizGateStore,
) {
    suspend fun invoke(): Any =
        when (label) {
            0 -> invokeMode0()
            else -> invokeMode1()
        }

    private suspend fun invokeMode0() {
        try {
            val shouldWait = withContext(Dispatchers.IO) {
                VerifyCodeTask(1, gate, packageName).invoke()
            } as Boolean
            if (!shouldWait) return

            val shouldShowQuiz = service.openLorreVel(packageName, true)
            if (!shouldShowQuiz) return

            if (service.settings().isQuizActive() && service.isMonitoring() &&
                MonitorService.categoryOf(packageName) == AppCategory.HOME
            ) {
                service.launchQuiz(packageName, false, fromHome = true)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, since the generic catch below
            // would otherwise swallow it.
            throw error
        } catch (error: Exception) {
            // Failures are only logged; the check simply ends
            AppLog.logger.d()
        }
    }

    private suspend fun invokeMode1(): Boolean {
        // Poll until the quiz for this package has finished
        while (!QuizTracker.isFinished(packageName)) {
            delay(32)
        }
        return service.isMonitoring() && gate.isActive()
    }
}
