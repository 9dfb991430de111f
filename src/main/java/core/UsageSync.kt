@file:JvmName("UsageSync")

package core

import android.content.Context
import app.lorrevel.ui2.UsageTracker

private val lock = Any()
private var tracker: UsageTracker? = null

/** The process's analytics tracker (events and usage for the consented upload), made on first use. */
fun usageSync(context: Context): UsageTracker = synchronized(lock) {
    tracker ?: UsageTracker(context.applicationContext).also { tracker = it }
}
