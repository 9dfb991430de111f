/*
 * Runs one action for the parent stats screen, picked by mode. Mode 0 returns the
 * StudyReportManager held by the application's appListProvider. Mode 1 finishes the activity. Any
 * other mode launches BackgroundTaskCoroutine kind 3 in the activity's scope. Every mode except 0
 * returns Unit.
 */
package app.lorrevel.ui2

import monitor.BackgroundTaskCoroutine
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ParentStatsActivity
import kotlin.jvm.functions.Function0
import z1.Coroutines

class ParentStatsCallback(val activity: ParentStatsActivity, val mode: Int) : Function0<Any> {
    override fun invoke(): Any {
        when (mode) {
            0 -> {
                val index = ParentStatsActivity.UNSET_INDEX
                // Throws ClassCastException if the application context is not a MainApplication.
                return (activity.getApplicationContext() as MainApplication)
                    .appListProvider
                    .value as StudyReportManager
            }

            1 -> {
                val index = ParentStatsActivity.UNSET_INDEX
                activity.finish()
            }

            else -> {
                Coroutines.launch(
                    activity.scope,
                    block = { BackgroundTaskCoroutine(
                        3, activity).invoke() }
                )
            }
        }
        return Unit
    }
}
