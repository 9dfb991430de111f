package app.lorrevel.ui2

/** Runs [UpdateManager.checkForUpdate] and ignores failures, or abandons an install session. */
internal class SessionReleaseCoroutine(private val session: UpdateManager) {
    suspend fun release() {
        runCatching { session.checkForUpdate(false) }
    }

    /**
     * Returns a failure Result instead of throwing when abandonSession fails.
     */
    suspend fun abandon(sessionId: Int): Result<Unit> =
        runCatching { session.packageInstaller.abandonSession(sessionId) }
}
