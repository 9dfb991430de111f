package app.lorrevel.ui2

import app.velbetra.android.MainApplication

/**
 * The lazily fetched collaborators of [tracker]: kind 0 is the parent account manager that owns
 * the analytics session and its preferences, kind 1 the gate store that holds the PIN and the auth
 * token, kind 2 the device's apps (the home package the hourly usage leaves out), kind 3 the usage
 * events the hourly usage is read from.
 */
class ServiceProvider(private val tracker: UsageTracker, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> (tracker.context.applicationContext as MainApplication).receiverProvider.value
        1 -> LorreVel.getInstance(tracker.context)
        2 -> LorreVelHelper.getAppGraph(tracker.context).devicePolicy
        3 -> app.usage.UsageRepository(tracker.context)
        else -> throw IllegalArgumentException("Unknown provider kind $kind")
    }
}
