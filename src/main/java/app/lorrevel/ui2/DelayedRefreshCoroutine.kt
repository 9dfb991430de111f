/*
 * Waits one minute, then clears the shared job reference and, if the root layout is still
 * attached, hands every captured view and shared reference to AppUtils.refreshFormState. Instances
 * are run as suspend lambdas, and invoke only forwards to refresh. The same holder that is cleared
 * is also passed into the refresh call.
 */
package app.lorrevel.ui2

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.valranix.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * The Ref wrappers let this coroutine and AppUtils.refreshFormState read and write the same job,
 * mode and flag values.
 */
internal class DelayedRefreshCoroutine(
    private val holder: Ref.ObjectRef<Job?>,
    private val root: LinearLayout,
    private val contentLayout: LinearLayout,
    private val holder1: Ref.ObjectRef<AuthMode>,
    private val footerLayout: LinearLayout,
    private val submitButton: Button,
    private val state1: Ref.BooleanRef,
    private val state2: Ref.BooleanRef,
    private val input1: EditText,
    private val holder2: Ref.ObjectRef<Any?>,
    private val input2: EditText,
    private val input3: EditText?,
    private val input4: EditText,
    private val text: String,
    private val flag: Boolean,
    private val button1: Button,
    private val statusView: TextView,
    private val checkBox: CheckBox?,
    private val helper: ParentAccountManager,
    private val hintView: TextView,
    private val items: List<EditText>,
    private val cache: LinkedHashMap<AuthMode, TextView>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = refresh()

    /**
     * 60 秒后清空 holder，若布局仍在窗口上则刷新表单状态。
     */
    suspend fun refresh() {
        delay(60_000L)
        // Clearing first means refreshFormState receives the holder already set to null.
        holder.element = null
        // Skips the refresh once the layout has left the window, so views no longer shown are not
        // updated.
        if (root.isAttachedToWindow()) {
            AppUtils.refreshFormState(
                contentLayout,
                holder1,
                footerLayout,
                submitButton,
                state1,
                state2,
                input1,
                holder2,
                input2,
                input3,
                input4,
                text,
                flag,
                button1,
                statusView,
                checkBox,
                helper,
                hintView,
                holder,
                items,
                cache,
            )
        }
    }
}
