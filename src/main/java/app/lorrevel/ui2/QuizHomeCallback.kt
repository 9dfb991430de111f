/*
 * Runs one home-screen action, picked by mode. Mode 0 copies the management-site address to the
 * clipboard and confirms with a toast. Mode 1 lets preferences sync, then rebuilds the home view.
 * Mode 2 confirms a password change. Mode 3 opens the password dialog, and its success step is
 * mode 1. Mode 4 launches DailyQuotaResetJob in the activity's lifecycle scope. Any other mode
 * ends the wrong-answer pause.
 */
package app.lorrevel.ui2

import android.content.ClipData
import android.content.ClipboardManager
import androidx.lifecycle.lifecycleScope
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizHomeActivity
import z1.Coroutines

class QuizHomeCallback(val activity: QuizHomeActivity, val mode:Int) : () -> Unit {

    override fun invoke() {
        when(mode)
        {
            0-> {
            activity.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(
                    ClipData.newPlainText("官网管理后台", "https://portal.example/family/manage"),
                )
            showToast(activity, "已复制", false)
        }
            1->{
                val index = QuizHomeActivity.NONE
                val applicationContext = activity.applicationContext
                val preferences = (applicationContext as MainApplication).preferences
                // Sync runs before the rebuild so the new view reads the updated preferences.
                preferences.maybeSync()
                activity.buildHomeView()
            }

            2->{
                activity.showMessage("密码已更新")
            }
            3->{
                GateActivityBase.showPasswordDialog(
                    n = activity,
                    setup = false,
                    onDismiss = null,
                    signIn = null,
                    success = QuizHomeCallback(activity, 1),
                    mask = 30,
                )
            }
            4->{
                Coroutines.launch(
                    activity.lifecycleScope,
                    block = { DailyQuotaResetJob(activity, 1).run() },
                )
            }
            else -> {
                // The session update ends the pause; the registered change listener is then told,
                // or skipped when none is set.
                activity.session.updateState(MappingFunction(12))
                ServiceRegistry.changeListener?.invoke()
                activity.showMessage("已结束本轮答错暂停")
            }
        }
        return Unit

    }
}
