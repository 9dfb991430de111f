/*
 * Keeps a feedback-replies panel in step with the signed-in account. It adds a status line, a
 * reply list and a body area to root. On lifecycle start it refreshes and registers a
 * NetworkAvailabilityCallback built from this controller, and it unregisters that callback on
 * stop. refresh launches FeedbackRepliesSyncer unless a load is already running. updateItems
 * reuses reply views by message id so their read state and selection survive. openItem records the
 * selected view and launches a job that fills its body, keeping that job in replyJob so later
 * clears can cancel it.
 */
package app.lorrevel.ui2

import android.net.ConnectivityManager
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.FeedbackActivity
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeedbackRepliesController(
    @JvmField val activity: FeedbackActivity,
    @JvmField val root: LinearLayout,
    @JvmField val callback: Function<*>,
) : androidx.lifecycle.DefaultLifecycleObserver {
    @JvmField val accountManager = (activity.applicationContext as MainApplication).receiverProvider.value
    val items = mutableListOf<FeedbackReplyView>()
    val statusText = activity.addBodyText(root, "", 13, ColorPalette.slate500)
    /**
     * listLayout is added to root after statusText and before bodyLayout, which sets their
     * on-screen order.
     */
    val listLayout = createLayout().also { root.addView(it) }
    val bodyLayout = createLayout().also { root.addView(it) }
    val connectivityManager = activity.getSystemService(ConnectivityManager::class.java)!!
    val networkCallback = NetworkAvailabilityCallback(this)

    var loadJob: Job? = null
    @JvmField var replyJob: Job? = null
    var activeRequest: AccountReplyStore? = null
    @JvmField var selectedItem: FeedbackReplyView? = null
    var observing = false

    override fun onStart(owner: androidx.lifecycle.LifecycleOwner) {
        if (activity.isFinishing) return
        refresh()
        // Registration is wrapped because it can throw. observing records whether it succeeded, so
        // onStop unregisters only a callback that was actually registered.
        observing = runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        }.isSuccess
    }

    override fun onStop(owner: androidx.lifecycle.LifecycleOwner) {
        if (observing) connectivityManager.unregisterNetworkCallback(networkCallback)
        observing = false
    }

    fun refresh() {
        if (activity.isFinishing) return
        if (!accountManager.hasStoredSession()) {
            showLoginRequired()
            return
        }
        val store = activeRequest
        // The check uses identity. A request is stale once its host's cachedAccount is a different
        // object, so its load is cancelled and the list is cleared before reloading.
        if (store != null && store.store.cachedAccount !== store) {
            loadJob?.cancel()
            activeRequest = null
            clearReplies()
            setStatus(R.string.feedback_replies_loading)
        }
        // While a load is running, refresh returns without clearing the body or starting a second
        // load.
        if (loadJob?.isActive == true) return
        bodyLayout.removeAllViews()
        // The load runs in the activity's lifecycleScope and receives this controller, and loadJob
        // keeps it so a later refresh can detect or cancel it.
        loadJob = activity.lifecycleScope.launch { FeedbackRepliesSyncer(this@FeedbackRepliesController).run() }
    }

    fun clearReplies() {
        replyJob?.cancel()
        selectedItem = null
        items.clear()
        listLayout.removeAllViews()
    }

    fun showLoginRequired() {
        activeRequest = null
        root.background = GateActivityBase.roundedBackground(activity, ColorPalette.slate50, 22, ColorPalette.slate200, 8)
        clearReplies()
        bodyLayout.removeAllViews()
        setStatus(R.string.feedback_replies_require_login)
    }

    // A store is current only while its host still points at it.
    fun isActive(store: AccountReplyStore): Boolean {
        // On failure the panel is reset to the login-required state, so callers only need to
        // return.
        if (store.store.cachedAccount === store && accountManager.hasStoredSession()) return true
        showLoginRequired()
        return false
    }

    fun setStatus(messageResId: Int) {
        statusText.setText(messageResId)
        statusText.setTextColor(ColorPalette.slate500)
        statusText.visibility = View.VISIBLE
    }

    fun updateItems(replies: List<FeedbackReplySummary>) {
        val content = listLayout
        // Views are matched by messageId. For example, with existing [A, B] and replies [B, C],
        // the result is [B reused, new C], in reply order.
        val existingById = items.associateBy { it.messageId }
        val updated = replies.map { reply ->
            (
                existingById[reply.id]
                    ?: FeedbackReplyView(this, reply)
                ).also { view ->
                val nextNew = reply.readAt == null
                // readAt == null marks a reply as new, and the view is redrawn only when that flag
                // changes.
                if (view.isNew != nextNew) {
                    view.isNew = nextNew
                    view.updateStatus()
                }
            }
        }

        // The lists are compared element by element, so the layout is rebuilt only when the views
        // or their order change.
        if (items != updated) {
            // If the selected view is no longer in the list, its reply job is cancelled and the
            // selection is dropped.
            selectedItem?.let { selected ->
                if (!updated.contains(selected)) {
                    replyJob?.cancel()
                    selectedItem = null
                }
            }
            content.removeAllViews()
            items.clear()
            items.addAll(updated)
            items.forEach { view -> content.addView(view.rootLayout) }
        }

        // An empty reply list shows the empty status. Otherwise the status line shows the
        // new-reply count.
        if (replies.isEmpty()) setStatus(R.string.feedback_replies_empty) else updateNewCount()
    }

    fun updateNewCount() {
        val newCount = items.count { it.isNew }
        // With zero new replies the line is hidden but still gets the count text. A count of 1
        // uses the singular string, and 3 uses the count string with 3.
        statusText.visibility = if (newCount > 0) View.VISIBLE else View.GONE
        statusText.text = if (newCount == 1) {
            activity.getString(R.string.feedback_replies_new_one)
        } else {
            activity.getString(R.string.feedback_replies_new_count, newCount)
        }
        statusText.setTextColor(ColorPalette.indigo600)
    }

    fun markRead(messageId: String) {
        // An unknown messageId does nothing. A known one refreshes the count even if it was
        // already read.
        items.firstOrNull { it.messageId == messageId }?.let {
            if (it.isNew) {
                it.isNew = false
                it.updateStatus()
            }
            updateNewCount()
        }
    }

    fun openItem(item: FeedbackReplyView) {
        // Opening requires a current request. A stale request resets the panel through isActive.
        val store = activeRequest ?: return
        if (!isActive(store)) return
        selectedItem = item
        item.setExpanded(true)
        item.bodyLayout.removeAllViews()
        activity.addBodyText(item.bodyLayout, activity.getString(R.string.feedback_replies_loading), 13, ColorPalette.slate500)
        // The job is kept in replyJob so clearReplies and updateItems can cancel it if the item
        // goes away.
        replyJob = activity.lifecycleScope.launch { BackgroundTaskLambda(this@FeedbackRepliesController, item, store, null, 8).run() }
    }

    fun createLayout(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Only a BitmapItem with a null bitmap counts as unresolved. An empty list gives true.
     */
    fun allResolved(states: List<MarkerState>): Boolean =
        states.none { state -> state is BitmapItem && state.bitmap == null }
}
