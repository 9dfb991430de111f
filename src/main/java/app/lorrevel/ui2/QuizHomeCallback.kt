package app.lorrevel.ui2

import android.content.ClipData
import android.content.ClipboardManager
import androidx.lifecycle.lifecycleScope
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizHomeActivity
import kotlin.jvm.functions.Function0
import z1.Coroutines

class QuizHomeCallback(val activity: QuizHomeActivity, val mode:Int) : Function0<Any> {

    override fun invoke(): Any {
        when(mode)
        {
            // Copies the management page address to the clipboard and confirms with a toast.
            0-> {
            activity.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(
                    ClipData.newPlainText("官网管理后台", "https://portal.example/family/manage"),
                )
            activity.showToast("已复制", false)
        }
            // Resets the stored preferences, then rebuilds the home view.
            1->{
                val index = QuizHomeActivity.NONE
                val applicationContext = activity.applicationContext
                val preferences = (applicationContext as MainApplication).preferences
                preferences.reset()
                activity.buildHomeView()
            }

            2->{
                activity.showMessage("密码已更新")
            }
            // Mode 1 is passed as onUpdated, so a password change resets preferences and rebuilds
            // the home view.
            3->{
                GateActivityBase.showPasswordDialog(
                    activity = activity,
                    allowClear = false,
                    onUpdated = QuizHomeCallback(activity, 1),
                )
            }
            4->{
                Coroutines.launch(
                    activity.lifecycleScope,
                    block = { DailyQuotaResetJob(activity, 1).run() },
                )
            }
            else -> {
                activity.getSessionState().update(MappingFunction(12))
                ServiceRegistry.sessionHolder?.create()
                activity.showMessage("已结束本轮答错暂停")
            }
        }
        return Unit

    }
}
