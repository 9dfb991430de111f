package app.usage

import android.app.usage.UsageStatsManager
import android.content.Context
import app.velbetra.android.service.MonitorService

/**
 * The monitor's usage-event reader: where the last query ended and the foreground state folded
 * from the events so far (see UsageSyncLambda kind 3).
 */
class UsageTracker(context: Context) {
    @JvmField
    val usageStatsManager: UsageStatsManager = context.getSystemService(UsageStatsManager::class.java)!!

    @JvmField
    val exemptedPackages: Set<String> = MonitorService.exemptPackages

    @JvmField
    var foregroundTracker = ForegroundTracker(exemptedPackages)

    @JvmField
    var lastQueryTime = 0L

    companion object {
        @Volatile
        private var instance: UsageTracker? = null

        @JvmStatic
        fun getInstance(context: Context): UsageTracker =
            instance ?: synchronized(this) {
                instance ?: UsageTracker(context.applicationContext).also { instance = it }
            }
    }
}
