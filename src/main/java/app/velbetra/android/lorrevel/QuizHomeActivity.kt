/*
 * Shows the parent settings home screen, but only while the session allows it. Every create and
 * resume first passes the repository's pending flag and the session's paused flag to
 * GateHelpers.neitherSet, and finishes the activity when that check fails. Parent access is
 * granted through ParentAuthGate on a fresh launch, granted again on resume, and reset when a
 * signed-in instance is destroyed for good. The flags parentSignedIn and returnToLearningModes
 * survive recreation through the saved-instance bundle. Each resume builds the sheet of cards and
 * action tiles, and can reopen the learning-mode dialog once.
 */
package app.velbetra.android.lorrevel

import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.NetworkMonitor
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.velbetra.android.MainApplication
import cn.zilvbaoapp.android.R
import java.net.InetAddress
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.lorrevel.ui2.CategoryPresets as CardTone
import app.lorrevel.ui2.ClickDispatcher
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.Defaults
import app.lorrevel.ui2.DialogClickHandler
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.getAppComponent
import app.lorrevel.ui2.modeName as modeDisplayName
import app.lorrevel.ui2.neitherEnabled
import ui.HomeAction
import app.lorrevel.ui2.QuizHomeCallback as HomeClickAction
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.QuizHomeLifecycleTask
import app.lorrevel.ui2.StatsConsentTask
import app.lorrevel.ui2.SyncToggleDialog
import app.lorrevel.ui2.ToneColors
import app.lorrevel.ui2.VisibilityToggle
import androidx.appcompat.widget.SwitchCompat as SwitchThumb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.AccountAction
import app.lorrevel.ui2.AppRelease

class QuizHomeActivity : GateActivityBase() {
    var headerView: TextView? = null
    var refreshJob: Job? = null
    /**
     * Cancelled in onPause, so any job stored here stops when the screen leaves the foreground.
     */
    var pendingTask: Job? = null
    /**
     * True once this instance holds parent access. It decides isPinRequired, whether onResume
     * builds the sheet or finishes, and whether onDestroy resets the gate.
     */
    var parentSignedIn = false
    /**
     * One-shot request to open the learning-mode dialog on the next resume. It is saved with the
     * instance state, so it survives recreation.
     */
    var returnToLearningModes = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repoPending = (applicationContext as MainApplication).repositoryProvider.value.hasPendingState()
        val paused = getSessionState().isPaused()
        // The gate check runs first. When it fails, the activity finishes without touching
        // ParentAuthGate or launching any task.
        if (neitherEnabled(repoPending, paused)) {
            // A restored instance reads both flags from the keys written in onSaveInstanceState. A
            // missing bundle or key yields false.
            parentSignedIn = savedInstanceState?.getBoolean("parent-signed-in") ?: false
            returnToLearningModes = savedInstanceState?.getBoolean("return-to-learning-modes") ?: false
            // Only a first launch grants access. A recreated instance keeps the saved
            // parentSignedIn, so an instance restored as signed out stays that way and onResume
            // finishes it.
            if (savedInstanceState == null) {
                ParentAuthGate.grantAccess(javaClass.name)
                parentSignedIn = true
            }
            val updates = (applicationContext as MainApplication).launcherProvider.value
            // Two QuizHomeLifecycleTask coroutines start in lifecycleScope, differing only in the
            // last argument, 1 and 2. Both end with the activity's lifecycle.
            lifecycleScope.launch { QuizHomeLifecycleTask(this@QuizHomeActivity, updates, 1)() }
            lifecycleScope.launch { QuizHomeLifecycleTask(this@QuizHomeActivity, updates, 2)() }
        } else {
            finish()
        }
    }

    override fun onResume() {
        val repoAllowed = (applicationContext as MainApplication).repositoryProvider.value.hasPendingState()
        val paused = getSessionState().isPaused()
        if (neitherEnabled(repoAllowed, paused)) {
            val s = session.authRevision
            // The gate may have dropped access while this instance still counts as signed in. In
            // that case access is granted again for the current parent session id before the sheet
            // is built.
            if (parentSignedIn && !ParentAuthGate.isAccessGranted(s)) {
                ParentAuthGate.grantAccess(javaClass.name)
            }
            // The isFinishing check after super.onResume skips building views for an activity that
            // is already closing.
            super.onResume()
            if (!isFinishing) {
                if (parentSignedIn) {
                    buildHomeView()
                    // The flag is cleared before the dialog opens, so the dialog appears only once
                    // even if the screen resumes again.
                    if (returnToLearningModes) {
                        returnToLearningModes = false
                        showLearningModeDialog()
                    }
                } else finish()
            }
        } else {
            // When the gate check fails on resume, access is revoked before finishing.
            // super.onResume is still called afterwards, as the framework requires on every path.
            ParentAuthGate.reset()
            this.finish()
            super.onResume()
        }
    }

    override fun onPause() {
        // Cancelling on pause, not on destroy, keeps a pending task from outliving the visible
        // screen.
        pendingTask?.cancel(null)
        super.onPause()
    }

    override fun onDestroy() {
        // isFinishing separates a real exit from a configuration change. A rotation destroys the
        // instance without finishing, so access is kept for the recreated instance.
        if (this.isFinishing && parentSignedIn) ParentAuthGate.reset()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("parent-signed-in", parentSignedIn)
        outState.putBoolean("return-to-learning-modes", returnToLearningModes)
        super.onSaveInstanceState(outState)
    }

    /**
     * Returns true exactly when this instance holds parent access.
     */
    override fun isPinRequired(): Boolean = parentSignedIn

    /**
     * Builds the sheet from current state each time onResume calls it, so cards reflect changes
     * made in dialogs or child screens. Views are added top to bottom in code order.
     */
    fun buildHomeView() {
        val root = createSheet("家长设置", "", backButton = Pair("返回", ::finish))
        if (getSessionState().corruptDataFound) {
            addToneTextRow(root, "发现损坏的本机数据，已保留原文件。无法使用原数据时，请在「联系我们」中说明情况。", CardTone.warning)
        }
        addBodyText(root, "您也可以在电脑、其他手机远程管理、设置题库，登录官网进入管理后台，收藏后方便日常管理。", 15, ColorPalette.slate500).setPadding(0, dp(2), 0, 0)
        addButton(root, "复制官网地址", onClick = HomeClickAction(this, 0))
        val um = (applicationContext as MainApplication).receiverProvider.value
        // The confirm-account button needs all of these: an owner, a stored session, an empty
        // owner name and cloud availability. If any one fails, the button is left out.
        if (um.isServiceConfigured() && um.hasStoredSession() && um.getOwner().length == 0 && getSessionState().isCloudAvailable()) {
            addButton(root, "确认本机家长账号", onClick = HomeClickAction(this, 3))
        }
        if (um.isServiceConfigured()) {
            val cloudUsername = um.getOwner()
            // syncOn also requires signedIn, so sync is never shown as on while the cloud is
            // unavailable. Example: an owner who is signed in but has no cloud gets signedIn
            // false, so the card shows the sign-in prompt and no button.
            val signedIn = um.isOwnerSignedIn(cloudUsername) && getSessionState().isCloudAvailable()
            val syncOn = signedIn && getSessionState().isCloudSyncEnabled(cloudUsername)
            val cloudBody = if (signedIn) (if (syncOn) "已开启。本机将在联网后与官网同步私有题目。" else "开启后，可在官网上传和管理本机的私有题目。")
                            else "请先在本机登录并确认家长账号，再开启云同步。"
            val cloudCard = addToneCard(root, "私有题库云同步", cloudBody, R.drawable.qg_ic_book, CardTone.presetA)
            if (signedIn) {
                // The dialog gets the current syncOn value, so it knows which way to switch.
                addButton(cloudCard, if (syncOn) "关闭云同步" else "开启云同步", onClick = SyncToggleDialog(this, um, cloudUsername, syncOn))
            }
        }
        val checkedUsername = um.getOwner()
        // Uses the same sign-in and cloud rule as the sync card. Once the card appears, its button
        // is always shown.
        if (um.isServiceConfigured() && um.isOwnerSignedIn(checkedUsername) && getSessionState().isCloudAvailable()) {
            val collector = getAppComponent(this)
            val consentOn = collector.store.hasConsent(checkedUsername)
            val statsCard = addToneCard(root, "使用统计授权",
                if (consentOn) "已开启，可随时停止后续统计上报。"
                else "允许上传按小时汇总的管控用时和公开题统计结果。",
                R.drawable.qg_ic_book, CardTone.presetA)
            addButton(statsCard, if (consentOn) "关闭使用统计" else "了解并开启统计", onClick = StatsConsentTask(this, checkedUsername, um, collector, consentOn))
        }
        if (Defaults.DEFAULT_CONFIG.value as Boolean) {
            val lanServer = (applicationContext as MainApplication).lockProvider.value
            // This is a double check. The flag is read again while holding the lock on lanServer,
            // so two concurrent builds cannot both create a session.
            synchronized(lanServer) {
                if (Defaults.DEFAULT_CONFIG.value as Boolean) {
                    // Start the local server again unless a running session already exists
                    val session = lanServer.session
                    if (session == null || !session.isRunning.get()) {
                        // The server binds only to the loopback address. If creating it throws,
                        // runCatching stores null, and the next build of the sheet tries again.
                        lanServer.session = runCatching {
                            lanServer.createSession(InetAddress.getByName("127.0.0.1"), 18765, null, null)
                        }.getOrNull()
                    }
                }
            }
        }
        val updates = (applicationContext as MainApplication).launcherProvider.value
        // Both badge binders share one signature, so the tile loop can handle them alike.
        val bindUpdateBadge: (TextView) -> Unit = { badge -> updates.bindUpdateBadge(this, badge) }
        val bindFeedbackBadge: (TextView) -> Unit = ::refreshFeedbackBadge
        val openAction: (HomeAction) -> Unit = { action -> action.start(this) }
        val entries = HomeAction.entries
        // The sections split HomeAction.entries by position: the first three entries, then the
        // fourth through the second-to-last, then CONTACT alone. With nine entries, the middle
        // section gets indices 3 to 7, which is five tiles.
        val sections = listOf(
            Pair("日常操作", entries.take(3)),
            Pair("软件设置", entries.drop(3).dropLast(1)),
            Pair("建议反馈", listOf(HomeAction.CONTACT))
        )
        buildMap<HomeAction, LinearLayout> {
            for ((title, actions) in sections) {
                val generatedBody = addSectionHeader(root, title)
                // Tiles are laid out three per row, so a section of five gives one full row and
                // one row of two.
                for (actionSet in actions.chunked(3)) {
                    val tileRow = LinearLayout(this@QuizHomeActivity).apply {
                        // Orientation 0 is HORIZONTAL and gravity 48 is Gravity.TOP, so tiles
                        // align at the top when their labels wrap to different heights.
                        orientation = 0
                        gravity = 48
                    }
                    generatedBody.addView(tileRow, LinearLayout.LayoutParams(-1, -2))
                    for (action in actionSet) {
                        val tileCard = LinearLayout(this@QuizHomeActivity).apply {
                            // Orientation 1 is VERTICAL and gravity 1 centres the icon and label
                            // horizontally.
                            orientation = 1
                            gravity = 1
                            setPadding(dpFloat(4f).toInt(), dpFloat(12f).toInt(), dpFloat(4f).toInt(), dpFloat(12f).toInt())
                            setBackground(rippleOver(this@QuizHomeActivity, roundedBackground(Color.TRANSPARENT, 14), 14))
                            isFocusable = true
                            setOnClickListener(ClickDispatcher(12, openAction, action))
                        }
                        // Width 0 with weight 1 gives each tile an equal third of the row.
                        tileRow.addView(tileCard, LinearLayout.LayoutParams(0, -2, 1f))
                        // Only the update and feedback tiles carry a badge
                        val badgeBinder: ((TextView) -> Unit)? = when (action.ordinal) {
                            6 -> bindUpdateBadge
                            7 -> bindFeedbackBadge
                            else -> null
                        }
                        if (badgeBinder != null) {
                            // The badge's text, tilt and offset depend on equality with
                            // HomeAction.UPDATE, not on the ordinal match above.
                            val isUpdate = action == HomeAction.UPDATE
                            val container = FrameLayout(this@QuizHomeActivity).apply { clipChildren = false }
                            tileCard.addView(container, LinearLayout.LayoutParams(-1, dp(44)))
                            // Clipping is turned off on both the container and the tile, so the
                            // badge can draw beyond their bounds after it is shifted up and right
                            // of the 44dp icon.
                            tileCard.clipChildren = false
                            tileCard.clipToPadding = false
                            val iconHost = LinearLayout(this@QuizHomeActivity)
                            // Gravity 49 is TOP combined with CENTER_HORIZONTAL, which centres the
                            // icon host at the top. The badge uses the same anchor before its
                            // translation.
                            container.addView(iconHost, FrameLayout.LayoutParams(dp(44), dp(44), 49))
                            addIconBadge(iconHost, action.iconRes, -1, action.tint, 44, 13)
                            val badgeDrawable = TextView(this@QuizHomeActivity).apply {
                                if (isUpdate) text = "有更新" else setText(R.string.feedback_unread_badge)
                                textSize = 10f
                                typeface = Typeface.DEFAULT_BOLD
                                setTextColor(-1)
                                setSingleLine()
                                includeFontPadding = false
                                setPadding(dp(5), dp(3), dp(5), dp(3))
                                setBackground(roundedBackground(Color.rgb(204, 38, 57), 4))
                                // The update badge tilts 18 degrees anticlockwise and moves 24dp
                                // right. The feedback badge stays level and moves 28dp. Both rise
                                // 4dp.
                                rotation = if (isUpdate) -18f else 0f
                                translationX = dpFloat(if (isUpdate) 24f else 28f)
                                translationY = dpFloat(-4f)
                                // The badge starts GONE and is handed to its binder right after it
                                // is attached.
                                visibility = View.GONE
                            }
                            container.addView(badgeDrawable, FrameLayout.LayoutParams(-2, -2, 49))
                            badgeBinder(badgeDrawable)
                        } else {
                            // A tile without a badge puts its icon straight into the tile card,
                            // without the overflow container.
                            addIconBadge(tileCard, action.iconRes, -1, action.tint, 44, 13)
                        }
                        val label = TextView(this@QuizHomeActivity).apply {
                            text = action.label
                            textSize = 14f
                            setTextColor(ColorPalette.slate900)
                            setLineSpacing(dpFloat(3f), 1f)
                            // Gravity 17 is CENTER, so wrapped labels stay centred under the icon.
                            gravity = 17
                            setPadding(0, dp(7), 0, 0)
                        }
                        tileCard.addView(label)
                        springy(tileCard)
                        put(action, tileCard)
                    }
                    val emptySlots = tileRow
                    // Filler views of weight 1 pad a short row to three slots, so its tiles keep
                    // the same width as tiles in full rows. A row of two gets one filler; a row of
                    // three gets none.
                    repeat(3 - actionSet.size) { emptySlots.addView(View(this@QuizHomeActivity), LinearLayout.LayoutParams(0, 1, 1f)) }
                }
            }
        }
        // The update check is scheduled at the end of every build, after the update badge has been
        // bound.
        updates.scheduleUpdateCheck()
    }

    /**
     * Shows the three preset modes as cards, then a separate manual tile. The active mode name
     * from the session is highlighted and marked as in use.
     */
    fun showLearningModeDialog() {
        val modes = listOf(Triple("earn", R.drawable.zlb_mode_earn, "先答对题，赢取玩的时间。比如每答对一题奖励玩5分钟，全部答完才能玩"), Triple("play", R.drawable.zlb_mode_play, "每玩一会儿，就停下来答题。比如最多玩30分钟，每5分钟答一题"), Triple("study", R.drawable.zlb_mode_study, "只能答题，全天禁用其他App"))
        val activeModeName = getSessionState().learningMode()
        val dialogContainer = LinearLayout(this).apply {
            orientation = 1
            setPadding(dp(16), dp(4), dp(16), dp(8))
        }
        val scrollContainer = ScrollView(this).apply {
            addView(dialogContainer)
        }
        // The dialog is created before the cards, so every card's handler and the manual tile's
        // dispatcher can be given this instance.
        val createdDialog = AlertDialog.Builder(this).setTitle("学习模式").setView(scrollContainer).setNegativeButton("关闭", null).create()
        
        for ((modeName, iconRes, description) in modes) {
            val displayName = modeDisplayName(modeName)
            val card = LinearLayout(this).apply {
                orientation = 0
                gravity = 16
                setPadding(dp(10), dp(8), dp(12), dp(8))
                // The active mode gets a slate50 fill and the others white. All share the slate200
                // outline.
                setBackground(roundedBackground(if (modeName == activeModeName) ColorPalette.slate50 else Color.WHITE, 16, ColorPalette.slate200))
                contentDescription = displayName
                setOnClickListener(DialogClickHandler(createdDialog, this@QuizHomeActivity, modeName, displayName))
            }
            dialogContainer.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) })
            
            val icon = ImageView(this).apply {
                setImageResource(iconRes)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            card.addView(icon, LinearLayout.LayoutParams(dp(72), dp(72)))
            
            val textRow = LinearLayout(this).apply {
                orientation = 1
                setPadding(dp(12), 0, 0, 0)
            }
            card.addView(textRow, LinearLayout.LayoutParams(0, -2, 1f))
            addStatusRow(textRow, displayName, modeName == activeModeName)
            addBodyText(textRow, description, 13, ColorPalette.slate500)
        }
        
        // "manual" is not among the three cards, so it is matched on its own to decide the tile's
        // in-use chip.
        val manualActive = activeModeName == "manual"
        val manualTile = LinearLayout(this).apply {
            orientation = 0
            gravity = 16
            minimumHeight = dp(76)
            setPadding(dp(14), dp(8), dp(12), dp(8))
            setBackground(rippleOver(this@QuizHomeActivity, roundedBackground(Color.WHITE, 16, ColorPalette.slate200), 16))
            isFocusable = true
            setOnClickListener(ClickDispatcher(18, this@QuizHomeActivity, createdDialog))
        }
        dialogContainer.addView(manualTile, LinearLayout.LayoutParams(-1, -2))
        
        val mutedColor = ColorPalette.slate500
        val leadIcon = ImageView(this).apply {
            setImageDrawable(tintedDrawable(R.drawable.qg_ic_sliders, mutedColor))
            // The icon is decorative and hidden from accessibility, because the text row already
            // names the tile.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        manualTile.addView(leadIcon, LinearLayout.LayoutParams(dp(26), dp(26)))
        
        val manualTextRow = LinearLayout(this).apply {
            orientation = 1
            setPadding(dp(12), 0, dp(8), 0)
        }
        manualTile.addView(manualTextRow, LinearLayout.LayoutParams(0, -2, 1f))
        addStatusRow(manualTextRow, modeDisplayName("manual"), manualActive)
        addBodyText(manualTextRow, "自由配置答题和时间规则", 13, mutedColor).setPadding(0, 0, 0, 0)
        
        createdDialog.show()
        // The buttons are styled after show, because an AlertDialog creates its buttons only when
        // it is shown.
        styleDialogButtons(createdDialog)
    }

    fun addCheckableSection(parent: LinearLayout, toggle: SwitchThumb): LinearLayout {
        // Initial visibility copies the switch's current state. The VisibilityToggle listener then
        // receives every later change.
        val section = LinearLayout(this).apply { orientation = 1; visibility = if (toggle.isChecked) View.VISIBLE else View.GONE }
        parent.addView(section)
        toggle.setOnCheckedChangeListener(VisibilityToggle(section, 1))
        return section
    }

    fun addStatusRow(parent: LinearLayout, title: String, inUse: Boolean) {
        val root = LinearLayout(this).apply { orientation = 0; gravity = 16 }
        parent.addView(root, LinearLayout.LayoutParams(-1, -2))
        val titleView = addBodyText(root, title, 17, ColorPalette.slate900)
        titleView.typeface = boldTypeface
        titleView.setPadding(0, dp(2), 0, dp(2))
        if (inUse) {
            // The chip is added to root, which is a LinearLayout, so its layoutParams can be cast
            // to LinearLayout.LayoutParams to set the start margin.
            val chip = GateActivityBase.addChip(this, root, "使用中", ToneColors(-1, Color.rgb(21, 128, 61)))
            chip.textSize = 11f
            chip.setPadding(dp(7), dp(2), dp(7), dp(2))
            (chip.layoutParams as LinearLayout.LayoutParams).marginStart = dp(7)
        }
    }

    fun addNumberInput(
        value: Int,
        parent: LinearLayout,
        labelText: String,
        hint: String
    ): EditText {
        val label = addBodyText(parent, labelText, 15, ColorPalette.slate700)
        // The field starts out holding value as decimal text.
        val field = GateActivityBase.addTextField(this, parent, "", value.toString(), hint)
        // labelFor ties the label to the field's id, so accessibility services read the label with
        // the field.
        label.labelFor = field.id
        return field
    }

    /**
     * The update tile's badge of the sheet built last; renderUpdate shows it while a newer
     * release is known.
     */
    var updateBadge: TextView? = null

    fun renderUpdate(release: AppRelease?) {
        updateBadge?.visibility = if (release != null) View.VISIBLE else View.GONE
    }

    /**
     * Shows the feedback tile's badge while the parent account has unread replies. The flag the
     * account manager last saw is shown at once; with a stored session, a background check
     * (AccountAction kind 1) refreshes it. The check is kept in pendingTask, so it stops with the
     * screen.
     */
    fun refreshFeedbackBadge(badge: TextView) {
        val accounts = (applicationContext as MainApplication).receiverProvider.value
        badge.visibility = if (accounts.sessionChecked) View.VISIBLE else View.GONE
        if (!accounts.hasStoredSession()) return
        pendingTask = lifecycleScope.launch {
            val unread = withContext(Dispatchers.IO) {
                runCatching { accounts.withFreshSession(AccountAction(accounts, 1)); accounts.sessionChecked }.getOrNull()
            }
            if (unread != null) badge.visibility = if (unread) View.VISIBLE else View.GONE
        }
    }

    /**
     * Runs action on the main thread once the current callback, such as a dialog click, has
     * returned.
     */
    fun post(action: () -> Unit) {
        window.decorView.post { action() }
    }

    /** The family website can be reached: the phone has a network to sync over. */
    private fun LorreVel.isCloudAvailable(): Boolean = NetworkMonitor.get(this@QuizHomeActivity).hasActiveNetwork()

    companion object {
        @JvmField
        val REQUEST_CODE = 0

        @JvmField
        val NONE = 0

        /**
         * Every launch carries a freshly issued gate token under "ticket" and an explicit null
         * "parent-action" extra.
         */
        @JvmStatic
        fun launchActivity(activity: QuizHomeActivity, clazz: Class<*>) {
            val intent = Intent(activity, clazz).apply {
                putExtra("ticket", ParentAuthGate.issueToken())
                putExtra("parent-action", null as String?)
            }
            activity.startActivity(intent)
        }

        /**
         * Trims the text, then parses it. Empty text, "4.5" or "3000000000" (beyond Int range)
         * makes toIntOrNull return null, which throws IllegalArgumentException with a message for
         * the user. " 42 " gives 42.
         */
        @JvmStatic
        fun parseIntInput(text: EditText): Int =
            text.text.toString().trim().toIntOrNull() ?: throw IllegalArgumentException("请填写有效的整数")
    }
}
