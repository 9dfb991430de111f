package app.lorrevel.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

import app.velbetra.android.lorrevel.AppLaunchCheckActivity

import kotlinx.coroutines.CoroutineScope

/** Collects the session events for [activity] while it is resumed. */
fun appLaunchCheckCoroutine(activity: AppLaunchCheckActivity): suspend CoroutineScope.() -> Unit = {
    activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        // Collection stops when the activity leaves RESUMED and restarts on the next resume, so
        // events emitted while it is paused are not handled here.
        ServiceRegistry.enabledObservable.collect { activity.updateAccessibilityHint() }
    }
}
