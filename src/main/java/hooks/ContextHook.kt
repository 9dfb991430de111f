package hooks

import android.content.Context
import app.lorrevel.ui2.UsageSyncTask
import app.lorrevel.ui2.UsageTracker
import app.velbetra.android.MainApplication
import usage.UsageListener

/**
 * Kind 4 is the usage listener the gate store is built with: each usage sample the store records
 * (the span [since, now] and its packages) is queued on the analytics tracker as an hourly usage
 * upload, which the tracker sends only for an owner who agreed to the statistics.
 */
class ContextHook(private val kind: Int, private val context: Context) : UsageListener {
    override fun onUsage(since: Long, now: Long, packages: Set<*>) {
        val tracker = (context.applicationContext as MainApplication).serviceProvider.value as UsageTracker
        tracker.sendSnapshot(UsageSyncTask(tracker, since, now, packages))
    }
}
