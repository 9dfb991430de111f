package core

/** Hook run when the quiz overlay leaves because the gate no longer asks for a quiz. */
object MonitorHooks {
    @JvmField
    @Volatile
    var refreshAction: (() -> Unit)? = null
}
