package compat

import android.app.ActivityOptions

/** Launch options for an app opened from the pinned child home. */
object LaunchOptions {
    /**
     * The app starts in lock task mode too, so the child stays inside the allowed apps (API 28+;
     * the caller checks the level).
     */
    @JvmStatic
    fun prepare(options: ActivityOptions): ActivityOptions = options.setLockTaskEnabled(true)
}
