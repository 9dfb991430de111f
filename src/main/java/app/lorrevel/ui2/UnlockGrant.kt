package app.lorrevel.ui2

/**
 * A one-time pass into pkg after a finished quiz round. It holds for the round generation it was
 * given in and until expiresAt on the elapsed-realtime clock; entered is set once the app has come
 * to the front, and the grant is dropped when another app follows.
 */
data class UnlockGrant(
    val pkg: String,
    val generation: Long,
    val expiresAt: Long,
    val entered: Boolean = false,
)
