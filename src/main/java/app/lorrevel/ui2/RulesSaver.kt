/*
 * Saves parent rules by running a RuleUpdateJob on the IO dispatcher. Afterwards it always clears
 * the activity's saving flag and re-enables the listed buttons before reporting success or showing
 * the error.
 */
package app.lorrevel.ui2

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.velbetra.android.lorrevel.ParentRulesActivity
import monitor.RuleUpdateJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.DayOfWeek
import java.util.ArrayList

class RulesSaver(
    private val activity: ParentRulesActivity,
    private val buttons: ArrayList<*>,
    private val dailyRules: ManualRuleForm?,
    private val week: DayOfWeek?,
    private val customRules: ManualRuleForm,
    private val followDaily: Boolean,
    private val errorView: TextView
) {
    suspend fun save() {
        // Any throwable, cancellation included, is caught and kept, so the cleanup below runs in
        // every case.
        val th = try {
            withContext(Dispatchers.IO, RuleUpdateJob(activity, dailyRules, week, customRules, null, 2) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?)
            null
        } catch (e: Throwable) {
            e
        }
        activity.saving = false
        // Every entry in buttons is cast to Button, so a non-Button entry throws here.
        for (item in buttons) {
            (item as Button).setEnabled(true)
        }
        when (th) {
            null -> {
                // On success, the registered change listener, if any, is notified before the
                // message and navigation; followDaily picks back() over finish().
                ServiceRegistry.getChangeListener()?.invoke()
                activity.showMessage(if (followDaily) "已跟随每日设置" else "自定义规则已启用")
                if (followDaily) {
                    activity.back()
                } else {
                    activity.finish()
                }
            }
        }
        if (th != null) {
            errorView.setText(th.message ?: "保存失败，请重试")
            errorView.setVisibility(View.VISIBLE)
        }
    }
}
