package gate

import android.content.Context
import app.lorrevel.ui2.AppManagementSelection
import app.lorrevel.ui2.DevicePolicyHelper

/**
 * Brings the device restrictions of the packages whose management changed in line with control
 * being off (the managed-app screen saves only while no child session runs or waits): a suspension
 * belongs to a child session, so one left on a changed package is lifted. Without device-owner
 * rights there is nothing this app may have suspended.
 */
class AppRestrictionApplier(val context: Context) {
    fun apply(changes: Set<String>) {
        val policy = DevicePolicyHelper(context)
        if (!policy.isDeviceOwner) return
        val suspended = changes.filterTo(LinkedHashSet()) { policy.isPackageSuspended(it) }
        if (suspended.isNotEmpty()) policy.suspendPackages(suspended, false)
    }
}

/**
 * The packages whose place differs between two selections: in the effective (monitored minus
 * free) set of one and not the other, or free in one and not the other.
 */
@Suppress("UNCHECKED_CAST")
fun changedPackages(previous: AppManagementSelection, next: AppManagementSelection): Set<String> {
    val before = previous.allSelected() as Set<String>
    val after = next.allSelected() as Set<String>
    val freeBefore = previous.free as Set<String>
    val freeAfter = next.free as Set<String>
    return LinkedHashSet<String>().apply {
        addAll((before - after) + (after - before))
        addAll((freeBefore - freeAfter) + (freeAfter - freeBefore))
    }
}
