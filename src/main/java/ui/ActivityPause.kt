package ui

import android.app.Activity
import app.velbetra.android.MainApplication

/** A paused editor no longer counts as the app's front activity for the floating home button. */
fun onActivityPaused(activity: Activity) {
    (activity.applicationContext as MainApplication).getRepository().clearActivity(activity)
}
