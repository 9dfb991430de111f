package app.lorrevel.ui2

import android.content.DialogInterface
import app.velbetra.android.lorrevel.ChildHomeActivity

/**
 * Positive button of the two control dialogs on the child home. Kind 0 turns control off after
 * the parent PIN (set first when there is none); kind 1 turns control on, which checks the stored
 * parent approval before anything changes.
 */
class ConfirmClickAction(
    private val activity: ChildHomeActivity,
    private val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> activity.requireSignIn { activity.runSyncAction(false, null) }
            else -> activity.runSyncAction(true, null)
        }
    }
}
