package ui

import androidx.lifecycle.lifecycleScope
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.checkForUpdates
import app.velbetra.android.lorrevel.AiSettingsActivity
import app.velbetra.android.lorrevel.AppSelectionActivity
import app.velbetra.android.lorrevel.FeedbackActivity
import app.velbetra.android.lorrevel.LocalBankActivity
import app.velbetra.android.lorrevel.ParentStatsActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.launch

/**
 * The tiles of the parent home hub, in the order QuizHomeActivity lays them out: the first three
 * under "日常操作", the next five under "软件设置", and CONTACT alone under "建议反馈". Screens
 * are opened with a fresh parent ticket through QuizHomeActivity.launchActivity.
 */
enum class HomeAction(val label: String, val iconRes: Int, val tint: Int) {
    LEARNING_MODES("学习模式", R.drawable.qg_ic_star, ColorPalette.indigo600),
    APPS("管理应用", R.drawable.qg_ic_phone, ColorPalette.indigo600),
    STATS("学习统计", R.drawable.qg_ic_activity, ColorPalette.indigo600),
    BANK("本机题库", R.drawable.qg_ic_book, ColorPalette.amber600),
    AI("AI伴学", R.drawable.qg_ic_message, ColorPalette.violet),
    PERMISSIONS("权限检查", R.drawable.qg_ic_shield, ColorPalette.amber600),
    UPDATE("检查更新", R.drawable.qg_ic_info, ColorPalette.amber600),
    REPLIES("反馈回复", R.drawable.qg_ic_bell, ColorPalette.rose600),
    CONTACT("联系我们", R.drawable.qg_ic_message, ColorPalette.rose600);

    fun start(activity: QuizHomeActivity) {
        when (this) {
            LEARNING_MODES -> activity.showLearningModeDialog()
            APPS -> QuizHomeActivity.launchActivity(activity, AppSelectionActivity::class.java)
            STATS -> QuizHomeActivity.launchActivity(activity, ParentStatsActivity::class.java)
            BANK -> QuizHomeActivity.launchActivity(activity, LocalBankActivity::class.java)
            AI -> QuizHomeActivity.launchActivity(activity, AiSettingsActivity::class.java)
            PERMISSIONS -> QuizHomeActivity.launchActivity(activity, PermissionSetupActivity::class.java)
            UPDATE -> activity.lifecycleScope.launch { checkForUpdates(activity) { message -> activity.showMessage(message) } }
            // The replies of earlier feedback are listed on the feedback screen; this tile carries
            // the unread badge.
            REPLIES -> QuizHomeActivity.launchActivity(activity, FeedbackActivity::class.java)
            CONTACT -> QuizHomeActivity.launchActivity(activity, FeedbackActivity::class.java)
        }
    }
}
