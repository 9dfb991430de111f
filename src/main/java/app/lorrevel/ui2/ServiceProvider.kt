package app.lorrevel.ui2

import app.velbetra.android.MainApplication

/**
 * The lazily fetched collaborators of [tracker]: kind 0 is the parent account manager that owns
 * the analytics session, kind 1 the gate store that holds the PIN and the auth token.
 */
class ServiceProvider(private val tracker: UsageTracker, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> (tracker.context.applicationContext as MainApplication).receiverProvider.value
        1 -> LorreVel.getInstance(tracker.context)
        else -> throw IllegalArgumentException("Unknown provider kind $kind")
    }
}
