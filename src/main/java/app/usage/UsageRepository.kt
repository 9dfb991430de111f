package app.usage

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import app.valranix.AppUtils

/** Reads usage events from UsageStatsManager and folds them into per-app foreground time. */
class UsageRepository(context: Context) {
    private val manager = context.getSystemService(UsageStatsManager::class.java)

    /** The mapped usage events in [from, until), oldest first; unknown event types are skipped. */
    fun query(from: Long, until: Long): ArrayList<AppEvent> {
        val events = ArrayList<AppEvent>()
        val result = manager?.queryEvents(from, until) ?: throw IllegalStateException("使用情况访问不可用")
        val event = UsageEvents.Event()
        while (result.hasNextEvent()) {
            result.getNextEvent(event)
            val type = EventTypes.toEventType(event.eventType) ?: continue
            events.add(AppEvent(event.packageName ?: "", event.className ?: "", type, event.timeStamp))
        }
        return events
    }

    /**
     * Foreground milliseconds per package of [packages] in [from, until). The events are read from a
     * day before [from], so an app already in front at [from] is counted from there.
     */
    fun queryUsage(from: Long, until: Long, packages: Set<String>): Map<String, Long> {
        val totals = LinkedHashMap<String, Long>()
        if (from >= until) return totals
        val since = from - LOOKBACK_MS
        AppUtils.aggregateUsageSessions(query(since, until), since, until) { pkg, start, end ->
            if (pkg in packages) {
                val s = maxOf(start, from)
                val e = minOf(end, until)
                if (e > s) totals[pkg] = (totals[pkg] ?: 0L) + (e - s)
            }
        }
        return totals
    }

    private companion object {
        const val LOOKBACK_MS = 86_400_000L
    }
}
