package core

import kotlinx.coroutines.CompletableDeferred

/** A session that a waiting coroutine ends through [signal]. */
class SessionController {
    @JvmField
    val signal = CompletableDeferred<Unit>()
}
