package app.lorrevel.ui2

import android.content.Intent

/**
 * A timed quiz that should come back after the screen is unlocked: the intent that launched it,
 * the question and round revision it showed, and the elapsed-realtime deadline once armed.
 */
data class PendingReturn(
    @JvmField val returnIntent: Intent,
    @JvmField val questionId: String?,
    @JvmField val sessionId: Long?,
    @JvmField val expiresAt: Long?,
)
