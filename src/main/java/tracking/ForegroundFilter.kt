package tracking

import android.content.Context

/**
 * Drops packages that are never an app in front: this app's own package and [ignored] (the
 * system UI and the current input method).
 */
class ForegroundFilter(context: Context, private val ignored: Set<String?>) {
    private val ownPackage = context.packageName

    fun accept(packageName: String?): Boolean =
        !packageName.isNullOrEmpty() && packageName != ownPackage && packageName !in ignored
}
