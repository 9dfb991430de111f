/*
 * Lets the user decide which installed apps belong to the monitored tab and which to the free tab
 * by editing a draft AppManagementSelection. The draft is checked against a baseline taken from
 * the saved bundle or from session state. onCreate builds the sheet, then a main-thread coroutine
 * loads the installed apps; until it finishes, controlActive is false, so every edit and save is
 * ignored and the list is empty. Each tab switch, radio choice, row tap or search keystroke
 * replaces draftState and runs updateViews or refreshAppList, which rebuild visibleItems for the
 * adapter. Saving sets busy and writes a snapshot on the IO dispatcher; success finishes the
 * screen and failure re-enables it.
 */
package app.velbetra.android.lorrevel

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.widget.addTextChangedListener
import app.velbetra.android.MainApplication
import cn.zilvbaoapp.android.R
import app.lorrevel.ui2.AppManagementSelection
import app.lorrevel.ui2.AppSelectionAdapter
import common.AppSelectionItem
import app.lorrevel.ui2.Candidate
import app.lorrevel.ui2.QuotaCalculator
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.CategoryPresets
import app.lorrevel.ui2.ColorPalette
import common.Entitlements
import app.lorrevel.ui2.ManagedApplication
import app.lorrevel.ui2.SelectionMode
import app.lorrevel.ui2.SetupBaseActivity
import app.lorrevel.ui2.TabType
import common.loadInstalledApps
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class AppSelectionActivity() : SetupBaseActivity() {
    /**
     * Baseline for onReady: when draftState still equals this, leaving during first-run setup
     * needs no reminder.
     */
    lateinit var initialState: AppManagementSelection
    override fun skipsTicketCheck() = true
    /**
     * Working copy of the selection; every edit assigns a new value built with copy() or the
     * constructor instead of changing sets in place.
     */
    lateinit var draftState: AppManagementSelection
    /**
     * Tab whose list is shown; each TabType carries the SelectionMode that counts as its "all"
     * choice, so many checks compare draftState.mode with currentTab.mode.
     */
    @JvmField var currentTab = TabType.MONITOR
    @JvmField var installedApps = listOf<ManagedApplication>()
    /**
     * Package names of the loaded apps in load order; empty until loading ends, and while empty
     * the "all" button stays disabled and resolve is skipped.
     */
    @JvmField var pendingPackages = setOf<String>()
    /**
     * Rows handed to the adapter; list positions index straight into this, so it must be replaced
     * together with notifyDataSetChanged.
     */
    @JvmField var visibleItems = listOf<AppSelectionItem>()
    /**
     * Stays false until the installed-app list arrives; gates selecting, toggling, saving and the
     * list contents.
     */
    @JvmField var controlActive = false
    /**
     * True while a save is running, so no second save or edit can start until it fails or the
     * screen finishes.
     */
    @JvmField var busy = false

    /**
     * Main dispatcher lets coroutine bodies touch views directly; SupervisorJob keeps one failed
     * child from cancelling the others; cancelled in onDestroy.
     */
    @JvmField val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Keyed by package name; getOrPut treats a stored null as absent, so a failed icon lookup is
     * tried again on the next call.
     */
    private val iconCache = HashMap<String, Drawable?>()

    private lateinit var tabViews: Map<TabType, TextView>
    private lateinit var titleView: TextView
    private lateinit var explanationView: TextView
    private lateinit var statusView: TextView
    private lateinit var allButton: RadioButton
    private lateinit var checkedButton: RadioButton
    private lateinit var searchInput: EditText
    lateinit var appList: ListView
    private lateinit var saveButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkControlStopped has already called finish when it returns true, so no views or
        // lateinit fields are set up on this path.
        if (isFinishing || checkControlStopped()) return
        // restoreSelection returns null when no mode was saved, so a fresh start falls back to the
        // session's current selection.
        initialState = savedInstanceState?.restoreSelection("initial") ?: getSessionState().currentSelection()
        // Without a saved draft the draft starts equal to the baseline, which onReady reads as no
        // unsaved change.
        draftState = savedInstanceState?.restoreSelection("draft") ?: initialState
        // The tab is restored by enum name; a missing or unknown name falls back to MONITOR.
        currentTab = savedInstanceState?.getString("tab")
            ?.let { saved -> TabType.entries.firstOrNull { it.name == saved } } ?: TabType.MONITOR

        // The sheet's back button goes through onReady, the same path as the unsaved-changes
        // check.
        val sheet = createSheet("管理应用", "", scrollable = false, backButton = Pair("返回", ::onReady))
        val switcher = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
            background = roundedBackground(Color.WHITE, 16, ColorPalette.slate200)
        }
        sheet.addView(switcher, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        // One equally weighted label per TabType in enum order; tapping one switches the tab and
        // scrolls the list to the top.
        tabViews = TabType.entries.associateWith { tab ->
            TextView(this).apply {
                text = tab.title
                typeface = bodyFont
                textSize = 16f
                gravity = Gravity.CENTER
                isFocusable = true
                setOnClickListener { selectTab(tab) }
            }.also { switcher.addView(it, LinearLayout.LayoutParams(0, dp(42), 1f)) }
        }

        titleView = addTitle(sheet, "", 19).apply {
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(14), 0, dp(2))
        }
        explanationView = addBodyText(sheet, "", 13, ColorPalette.slate500).apply {
            setPadding(0, 0, 0, dp(3))
        }

        // Two-way choice for the current tab: take every app not claimed by the other group, or
        // pick apps one by one.
        val selectionMode = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        allButton = createRadioButton(selectionMode, "全部")
        checkedButton = createRadioButton(selectionMode, "勾选")
        sheet.addView(selectionMode, LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = dp(6)
        })
        styleRadioGroup(selectionMode)
        // Clicks call setAllSelected rather than reading the group's checked state, and
        // updateViews then re-derives both checks from the draft.
        allButton.setOnClickListener { setAllSelected(true) }
        checkedButton.setOnClickListener { setAllSelected(false) }

        // Stays as the loading message until apps arrive, because updateViews only rewrites the
        // status once controlActive is true.
        statusView = addBodyText(sheet, "正在读取已安装应用……", 13, ColorPalette.slate500)
        // The search text is restored from the bundle and every change rebuilds the list with the
        // new filter.
        searchInput = addTextInput(
            sheet,
            "搜索名称或包名",
            savedInstanceState?.getString("search") ?: "",
        ).apply {
            isSingleLine = true
            addTextChangedListener(onTextChanged = { _, _, _, _ -> refreshAppList() })
        }
        appList = ListView(this).apply {
            divider = ColorDrawable(ColorPalette.slate200)
            dividerHeight = dp(1)
            background = roundedBackground(Color.WHITE, 16, ColorPalette.slate200)
            setPadding(dp(5), dp(3), dp(5), dp(3))
            clipToPadding = false
            itemsCanFocus = true
            adapter = AppSelectionAdapter(this@AppSelectionActivity)
            // Only Candidate rows react; titles, notices and rows of selected apps fall through to
            // the early return. A tap adds the app to the current tab's set.
            setOnItemClickListener { _, _, position, _ ->
                val candidate = (visibleItems[position] as? Candidate)
                    ?.app ?: return@setOnItemClickListener
                toggleApp(candidate.packageName, true)
            }
        }
        // Zero height with weight 1 makes the list fill whatever height the sheet has left above
        // the save button.
        sheet.addView(appList, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = dp(3)
        })
        saveButton = addButton(sheet, "确定", primary = true, onClick = { saveAndFinish() })
        // First pass runs before loading, so the controls are disabled and the list has no rows.
        updateViews()
        // Loads the installed apps in the background, then enables editing
        scope.launch {
            val apps = loadInstalledApps(this@AppSelectionActivity)
            installedApps = apps
            // A LinkedHashSet gives fast membership tests while keeping the order of the loaded
            // list.
            pendingPackages = apps.mapTo(LinkedHashSet()) { it.packageName }
            controlActive = true
            updateViews()
        }
    }

    /**
     * Builds a new ImageView on every call; the icon comes from the cache or the package manager,
     * and any lookup exception falls back to a tinted plus icon.
     */
    fun loadAppIcon(application: ManagedApplication): ImageView {
        val iconView = ImageView(this)
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        val iconDrawable = iconCache.getOrPut(application.packageName) {
            runCatching { packageManager.getApplicationIcon(application.packageName) }.getOrNull()
        }
        iconView.setImageDrawable(iconDrawable ?: tintedDrawable(
            R.drawable.qg_ic_plus,
            ColorPalette.slate400,
        ))
        return iconView
    }

    /**
     * A generated id lets the RadioGroup keep only one button checked; the tint list picks indigo
     * for the checked state and slate otherwise.
     */
    private fun createRadioButton(group: RadioGroup, label: String): RadioButton {
        val button = RadioButton(this)
        button.id = View.generateViewId()
        button.text = label
        button.minHeight = dp(44)
        button.buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(ColorPalette.indigo600, ColorPalette.slate400),
        )
        button.setTextColor(ColorPalette.slate900)
        button.textSize = 15f
        group.addView(button, RadioGroup.LayoutParams(0, -2, 1f))
        return button
    }

    private fun selectTab(tab: TabType) {
        currentTab = tab
        updateViews()
        appList.setSelection(0)
    }

    /**
     * Choosing "all" needs loaded packages, because it switches the tab to its all mode and clears
     * the explicit set of any group that was implicit. With the draft in MONITOR_ALL on a tab
     * whose mode is FREE_ALL, monitored becomes empty, free is kept and mode becomes FREE_ALL.
     * Choosing "checked" while the tab is in all mode first resolves the implicit set against
     * loaded packages, so the same apps stay chosen, now as CHECKED with no exclusions.
     */
    fun setAllSelected(selected: Boolean) {
        if (!controlActive || busy || (selected && pendingPackages.isEmpty())) return
        val state = draftState
        val current = state.mode
        if (selected && current != currentTab.mode) {
            val mode = currentTab.mode
            val monitored =
                if (current == SelectionMode.MONITOR_ALL) emptySet()
                else state.monitored
            val browse =
                if (current == SelectionMode.FREE_ALL) emptySet()
                else state.free
            draftState = AppManagementSelection(monitored, browse, mode, emptySet<String>())
        } else if (!selected && current == currentTab.mode) {
            val resolved = if (pendingPackages.isEmpty()) draftState else draftState.resolve(pendingPackages)
            draftState = resolved.copy(mode = SelectionMode.CHECKED, exclusions = emptySet())
        }
        updateViews()
        appList.setSelection(0)
    }

    // Apps can only be picked one by one while the tab is not in its "all" mode
    fun canEditSelection(): Boolean =
        controlActive && !busy && draftState.mode != currentTab.mode

    /**
     * With pendingAllMode true the package joins the current tab's set and leaves the other one,
     * so it is never held explicitly by both; false only removes it from the current tab's set.
     * Only loaded packages can be added.
     */
    fun toggleApp(packageName: String, pendingAllMode: Boolean) {
        if (!canEditSelection() || (pendingAllMode && packageName !in pendingPackages)) return
        val state = draftState
        val updated = if (currentTab == TabType.MONITOR) {
            if (pendingAllMode) {
                state.copy(
                    monitored = state.monitored + packageName,
                    free = state.free - packageName,
                )
            } else {
                state.copy(monitored = state.monitored - packageName)
            }
        } else {
            if (pendingAllMode) {
                state.copy(
                    monitored = state.monitored - packageName,
                    free = state.free + packageName,
                )
            } else {
                state.copy(free = state.free - packageName)
            }
        }
        // Only the list changes here, so refreshAppList is enough and the tabs and buttons are
        // left alone.
        draftState = updated
        refreshAppList()
    }

    /**
     * Restyles the tabs, sets title and explanation from the tab, derives both radio checks and
     * the enabled states from the draft, then rebuilds the list.
     */
    fun updateViews() {
        val draft = draftState
        tabViews.forEach { (tab, view) ->
            val selected = tab == currentTab
            view.isSelected = selected
            view.setTextColor(
                if (selected) ColorPalette.indigo600 else ColorPalette.slate500,
            )
            view.background =
                roundedBackground(
                    if (selected) CategoryPresets.presetA.highlight else Color.TRANSPARENT,
                    12,
                )
        }
        titleView.text = currentTab.title
        explanationView.text = currentTab.description
        val useAll = draft.mode == currentTab.mode
        allButton.isChecked = useAll
        checkedButton.isChecked = !useAll
        // Mirrors the guard in setAllSelected, so "all" stays disabled until some packages are
        // loaded.
        allButton.isEnabled = controlActive &&
            !busy &&
            pendingPackages.isNotEmpty()
        checkedButton.isEnabled = controlActive && !busy
        saveButton.isEnabled = controlActive && !busy
        if (controlActive) {
            statusView.text = if (useAll) {
                "自动纳入未归到另一组的应用，应用选区不可编辑。"
            } else {
                ""
            }
            statusView.visibility = if (useAll) View.VISIBLE else View.GONE
        }
        refreshAppList()
    }

    fun refreshAppList() {
        // Guards calls made before onCreate has assigned appList, such as an early text-change
        // callback.
        if (!::appList.isInitialized) return
        // Resolving against loaded packages turns an all-mode draft into concrete package sets;
        // before loading there is nothing to resolve against.
        val pending =
            if (pendingPackages.isEmpty()) {
                draftState
            } else {
                draftState.resolve(pendingPackages)
            }
        // On the monitor tab, chosen apps come from allSelected() and the other group is free; on
        // the free tab the two roles swap.
        val selectedPackages =
            if (currentTab == TabType.MONITOR) pending.allSelected() else pending.free
        val otherPackages =
            if (currentTab == TabType.MONITOR) pending.free else pending.allSelected()
        val typed = searchInput.text.toString().trim()
        // Search is trimmed and case-insensitive against label or package name, so "map" matches a
        // label "Maps"; an empty query keeps every app.
        val filtered = installedApps
            .filter { app ->
                typed.isEmpty() ||
                    app.label.contains(typed, ignoreCase = true) ||
                    app.packageName.contains(typed, ignoreCase = true)
            }
        val selected = filtered.filter { it.packageName in selectedPackages }
        val others = filtered.filter {
            it.packageName !in selectedPackages && it.packageName in pendingPackages
        }
        visibleItems = if (!controlActive) {
            emptyList()
        } else {
            buildList {
                // The count shows the whole selected set, not just the rows matching the search.
                add(AppSelectionItem.Title(getString(R.string.lorrevel_selected_app_count, selectedPackages.size)))
                if (selected.isEmpty()) {
                    add(AppSelectionItem.Notice(if (typed.isEmpty()) "还没有选中应用" else "已选应用中没有匹配项"))
                }
                // Selected apps are shown in rows of three
                selected.chunked(3).forEach { row -> add(AppSelectionItem.Selected(row)) }
                add(AppSelectionItem.Title("其他应用"))
                if (others.isEmpty()) {
                    add(AppSelectionItem.Notice(if (typed.isEmpty()) "没有其他可选应用" else "其他应用中没有匹配项"))
                }
                // The detail notes an app that already sits in the other group and an app the
                // system has disabled; with both it reads "first · second".
                others.forEach { app ->
                    val detail = listOfNotNull(
                        (if (currentTab == TabType.MONITOR) "当前免管控" else "当前受管控")
                            .takeIf { app.packageName in otherPackages },
                        "系统已停用，可先添加".takeIf { !app.enabled },
                    ).joinToString(" · ")
                    add(AppSelectionItem.Candidate(app = app, detail = detail))
                }
            }
        }
        // Dims the list in all mode, where canEditSelection is false and taps are ignored.
        appList.alpha = if (draftState.mode == currentTab.mode) 0.48f else 1f
        (appList.adapter as BaseAdapter).notifyDataSetChanged()
    }

    private fun saveAndFinish() {
        if (!controlActive || busy) return
        // Taken at tap time, so the coroutine saves the draft as it was when the button was
        // pressed.
        val snapshot = draftState
        scope.launch {
            busy = true
            updateViews()
            applySelection(snapshot)
        }
    }

    /**
     * CancellationException is rethrown so cancelling the scope in onDestroy is not shown as a
     * failed save; other errors clear busy and show the message or a generic fallback.
     */
    private suspend fun applySelection(selection: AppManagementSelection) {
        runCatching { getSessionState().setApplications(selection) }
            .onFailure { error ->
                if (error is CancellationException) throw error
                busy = false
                updateViews()
                showMessage("更新失败：${error.message ?: "请稍后再试"}")
            }.onSuccess {
                if (!isFinishing) finish()
            }
    }

    /** The save of the screen (its step 0): lifts leftover suspensions and stores the selection off the main thread. */
    private suspend fun app.lorrevel.ui2.LorreVel.setApplications(selection: AppManagementSelection) =
        withContext(Dispatchers.IO) { monitor.BackgroundTaskLambda(3, this@AppSelectionActivity, selection).invoke(this) }

    /**
     * Combines the repository's pending-state flag with the session's control policy through
     * Entitlements.
     */
    fun canManageApps(): Boolean =
        Entitlements.canManageApps(
            (applicationContext as MainApplication).repositoryProvider.value.hasPendingState(),
            getSessionState().controlPolicy(),
        )

    /**
     * Runs in onCreate and on every resume, so the screen closes with a message if management is
     * no longer allowed.
     */
    fun checkControlStopped(): Boolean {
        if (canManageApps()) return false
        showMessage("请先关闭管控，再管理应用")
        finish()
        return true
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing) checkControlStopped()
    }

    override fun onDestroy() {
        // Cancelling first stops a running load or save before the activity is torn down.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Outside first-run setup, back just finishes and discards the draft. During setup it is
     * ignored while saving, finishes with a result when nothing changed, and otherwise shows one
     * reminder; firstRunReminded lets the next back press finish with a result.
     */
    override fun onReady() {
        if (!isFirstRunSetup()) {
            finish()
            return
        }
        if (busy) return
        if (draftState == initialState) {
            finishWithResult()
            return
        }
        // Refers to finishWithResult; both the second back press and cancelling the reminder leave
        // through it.
        val returnToSheet = ::finishWithResult
        if (firstRunReminded) {
            returnToSheet()
            return
        }
        firstRunReminded = true
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(24), dp(10), dp(8), 0)
        }
        addTitle(
            header,
            "应用名单尚未保存",
            18,
        ).apply {
            typeface = bodyFont
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        addIconButton(
            R.drawable.qg_ic_close,
            header,
            "关闭提示",
        ) {
            this.dialog?.dismiss()
        }.elevation = 0f
        // The positive button has no listener, so it only dismisses the dialog and keeps the user
        // on the sheet.
        val dialog = AlertDialog.Builder(this)
            .setCustomTitle(header)
            .setMessage("点「确定」可保存名单，再按一次返回可稍后设置。")
            .setPositiveButton("继续设置", null)
            .create()
        // An outside touch must not count as cancelling, since cancelling leaves the screen.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnCancelListener { returnToSheet() }
        dialog.setOnDismissListener { this.dialog = null }
        dialog.show()
        // Styled after show(), since an AlertDialog's buttons exist only once it is shown.
        styleDialogButtons(dialog)
        this.dialog = dialog
    }

    override fun onStop() {
        super.onStop()
        // Outside first-run setup, moving the screen to the background finishes it; a
        // configuration change keeps it so the bundle can restore the draft.
        if (!isFirstRunSetup() && !isChangingConfigurations) finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The lateinit checks cover an onCreate that returned early before these fields were set.
        if (::initialState.isInitialized) {
            outState.saveSelection("initial", initialState)
        }
        if (::draftState.isInitialized) {
            outState.saveSelection("draft", draftState)
        }
        outState.putString("tab", currentTab.name)
        if (::searchInput.isInitialized) {
            outState.putString("search", searchInput.text.toString())
        }
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Writes four keys per prefix, so "initial" and "draft" can share one bundle.
         */
        fun Bundle.saveSelection(
            prefix: String,
            selection: AppManagementSelection,
        ) {
            putString("${prefix}Mode", selection.mode.name)
            putStringArrayList("${prefix}Monitored", ArrayList(selection.monitored))
            putStringArrayList("${prefix}Free", ArrayList(selection.free))
            putStringArrayList("${prefix}Exclusions", ArrayList(selection.exclusions))
        }

        /**
         * Returns null when the mode is missing or no longer matches an enum name; missing lists
         * become empty sets.
         */
        fun Bundle.restoreSelection(prefix: String): AppManagementSelection? {
            val mode = SelectionMode.entries.firstOrNull { it.name == getString("${prefix}Mode") }
                ?: return null
            return AppManagementSelection(
                getStringArrayList("${prefix}Monitored").orEmpty().toSet(),
                getStringArrayList("${prefix}Free").orEmpty().toSet(),
                mode,
                getStringArrayList("${prefix}Exclusions").orEmpty().toSet(),
            )
        }

        /**
         * bodyPx goes to the textSize setter, which reads it as sp; padding is converted through
         * the activity's dp helper.
         */
        fun createLabel(
            activity: AppSelectionActivity,
            text: String,
            bodyPx: Int,
            color: Int,
        ): TextView =
            TextView(activity).apply {
                this.text = text
                textSize = bodyPx.toFloat()
                setTextColor(color)
                setPadding(activity.dp(10), activity.dp(9), activity.dp(10), activity.dp(8))
            }
    }
}
