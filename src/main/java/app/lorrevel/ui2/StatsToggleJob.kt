/*
 * Changes the usage-statistics setting from the quiz home screen. The work is delegated to
 * HomeLaunchContinuation on the IO dispatcher and must report a Boolean. On success the home view
 * is rebuilt and a toast chosen by enabled is shown; otherwise a retry toast appears.
 */
package app.lorrevel.ui2

import app.velbetra.android.lorrevel.QuizHomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.showToast as toast

class StatsToggleJob(
    @JvmField public val `quizActivity`: QuizHomeActivity,
    @JvmField public val `statsKey`: String,
    @JvmField public val `onDone`: kotlin.jvm.internal.Ref.LongRef,
    @JvmField public val `settings`: ParentAccountManager,
    @JvmField public val `dataSource`: UsageTracker,
    @JvmField public val `enabled`: Boolean,
) {
    public suspend fun run() {
        // The continuation is cast to a suspend block so withContext runs it on IO. Its result is
        // then cast to Boolean.
        val ok = withContext(Dispatchers.IO,
            HomeLaunchContinuation(
                quizActivity,
                null,
                statsKey,
                onDone,
                settings,
                dataSource,
                enabled,
            ) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?) as Boolean
        if (ok) {
            quizActivity.buildHomeView()
            // The home view is rebuilt only after a successful update, and the message text
            // depends only on enabled.
            toast(
                quizActivity,
                if (enabled) "已关闭使用统计" else "已开启使用统计",
                false,
            )
        } else {
            toast(quizActivity, "未能更新使用统计设置，请重试", false)
        }
    }
}
