/*
 * The child's desktop. It shows today's energy, the quiz map and the apps the parent allowed, and
 * opens an allowed app only through ChildModeController. The power button in the top bar turns
 * control on or off (ChildHomeAction kind 4, then ChildModeSwitchTask). While the screen is resumed
 * one refresh loop (ChildHomeRefresh.chp) keeps the monitor service, the gate state, the energy
 * card and the map up to date. The launch extras lorrevel.returnHint, lorrevel.openApps and
 * lorrevel.openQuiz come from LorreVelHelper.launchHome.
 */
package app.velbetra.android.lorrevel

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.app.AlertDialog
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import app.lorrevel.ui2.ActionTask
import app.lorrevel.ui2.ChildApp
import app.lorrevel.ui2.ChildEnergy
import app.lorrevel.ui2.ChildHomeAction
import app.lorrevel.ui2.ChildHomeCallback
import app.lorrevel.ui2.ChildHomeCheckListener
import app.lorrevel.ui2.ChildProfile
import app.lorrevel.ui2.ChildProfileSubmitListener
import app.lorrevel.ui2.DialogAction2
import app.lorrevel.ui2.DialogClickHandler2
import app.lorrevel.ui2.NameWatcher
import app.lorrevel.ui2.ChildHomeClickListener
import app.lorrevel.ui2.ChildHomeContinuation
import app.lorrevel.ui2.ChildHomeEventHandler
import app.lorrevel.ui2.ChildHomeLoader
import app.lorrevel.ui2.ChildHomeScrollListener
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.ChildModeSwitchTask
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.ControlResult
import app.lorrevel.ui2.DailyEnergyCard
import app.lorrevel.ui2.EarlyAnswerFeedback
import app.lorrevel.ui2.QuizMapAnswerAnimator
import app.lorrevel.ui2.readEarlyAnswerFeedback
import app.lorrevel.ui2.FirstRunPhase
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.GateTask
import app.lorrevel.ui2.GateState
import app.lorrevel.ui2.AccountIdentity
import app.velbetra.android.MainApplication
import app.lorrevel.ui2.LearningDay
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.PackageQuery
import app.lorrevel.ui2.ParentAccountManager
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.QuizCalendarView
import app.lorrevel.ui2.chp
import cn.zilvbaoapp.android.R
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import monitor.BackgroundTaskLambda

open class ChildHomeActivity : GateActivityBase() {
    lateinit var mapScroll: ScrollView
    lateinit var questMap: QuizCalendarView
    lateinit var energyCard: DailyEnergyCard
    lateinit var dueQuiz: TextView
    /** Banner that tells why the child was sent back home; hidden again after a few seconds. */
    lateinit var returnHint: TextView
    lateinit var appsScroll: ScrollView
    lateinit var titleView: TextView
    lateinit var appsList: LinearLayout
    @JvmField var powerButton: ImageView? = null

    /** True while a control switch or another long action runs; taps on the bars are refused. */
    @JvmField var actionInProgress = false
    /** Set before an app launch coroutine starts, so a second tap cannot start another one. */
    @JvmField var actionStarted = false
    /** Runs once when the permission request launched by ActionRunner kind 1 returns. */
    @JvmField var pendingDeepLink: ActionTask? = null
    @JvmField var firstRunSetupShown = false
    /** The two avatar bitmaps of the profile dialog, decoded from the assets on first use. */
    @JvmField val avatarCache: Lazy<Any> = lazy(ChildHomeAction(this, 13))
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        ChildHomeCallback(this, 0) as androidx.activity.result.ActivityResultCallback<Map<String, Boolean>>,
    )
    val setupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ChildHomeCallback(this, 1) as androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>,
    )

    var apps: List<ChildApp> = emptyList()
    var appsError = ""
    /** Elapsed-realtime of the last app list load; negative until the first load. */
    var lastAppsLoadedAt = -1L
    var lastMonitorStartAt = -1L
    var quizDue = false
    /** Set while the gate store is off: no quiz button and no energy card. */
    var hideQuizUi = false
    var syncConnected = false
    /** The gate state of the last refresh pass. */
    var gateSchedule: GateState? = null
    var isSwitching = false
    var initialScrollDone = false
    var dayEntries: List<LearningDay> = emptyList()
    var showingApps = false
    private var refreshJob: Job? = null
    private var refreshSignal: Channel<Unit>? = null
    private var shownApps: List<ChildApp>? = null
    private var pendingFeedback: EarlyAnswerFeedback? = null

    @JvmField val scope: CoroutineScope = lifecycleScope
    /** What the monitor still needs (accessibility, usage access, overlay), read on first use. */
    val quizSource: Lazy<Any> = lazy(ChildHomeAction(this, 11))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildHome()
        handleLaunchExtras(intent)
        // The child's nickname in the title: the stored profile, refreshed when stale (retried every 5 s).
        lifecycleScope.launch { app.lorrevel.ui2.LaunchCoroutine(this@ChildHomeActivity, 1).run() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        refreshGuide()
        refreshJob?.cancel()
        refreshJob = lifecycleScope.launch { chp(this@ChildHomeActivity) }
    }

    override fun onPause() {
        refreshJob?.cancel()
        refreshJob = null
        super.onPause()
    }

    override fun onBackPressed() {
        // The desktop is the bottom of the task: Back returns to the map instead of leaving.
        if (showingApps) selectTab(false)
    }

    private fun buildHome() {
        val content = FrameLayout(this)
        content.setBackgroundColor(Color.rgb(246, 243, 255))
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        column.setPadding(dp(16), dp(12), dp(16), 0)
        content.addView(column, FrameLayout.LayoutParams(-1, -1))

        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        titleView = addBodyText(bar, getString(R.string.app_name), 20, ColorPalette.slate900)
        titleView.typeface = boldTypeface
        titleView.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        titleView.setOnClickListener(ChildHomeClickListener(this, 4))
        ChildHomeEventHandler(this, 0).invoke(bar)
        column.addView(bar, LinearLayout.LayoutParams(-1, -2))

        returnHint = addBodyText(column, "", 14, Color.WHITE)
        returnHint.setPadding(dp(14), dp(8), dp(14), dp(8))
        returnHint.background = roundedBackground(ColorPalette.systemOrange, 14)
        returnHint.visibility = View.GONE

        energyCard = DailyEnergyCard(this, getNumberTypeface())
        // Energy gains play the energy sound (ChildHomeEventHandler kind 1).
        energyCard.usageState = ChildHomeEventHandler(this, 1)
        val cardParams = LinearLayout.LayoutParams(-1, -2)
        cardParams.topMargin = dp(10)
        column.addView(energyCard.cardLayout, cardParams)

        dueQuiz = addBodyText(column, "开始答题", 16, Color.WHITE)
        dueQuiz.gravity = Gravity.CENTER
        dueQuiz.setPadding(dp(12), dp(12), dp(12), dp(12))
        dueQuiz.background = roundedBackground(ColorPalette.indigo600, 16)
        dueQuiz.visibility = View.GONE
        dueQuiz.setOnClickListener { openQuiz() }

        val pages = FrameLayout(this)
        column.addView(pages, LinearLayout.LayoutParams(-1, 0, 1f))
        mapScroll = ScrollView(this)
        questMap = QuizCalendarView(this)
        questMap.numberFont = getNumberTypeface()
        questMap.onPlay = { day: Any?, _: Any?, _: Any? -> onLevelPlay(day as LocalDate); Unit }
        questMap.onMapLayout = { scrollToTodayOnce(); Unit }
        mapScroll.addView(questMap, FrameLayout.LayoutParams(-1, -2))
        mapScroll.setOnScrollChangeListener(ChildHomeScrollListener(this))
        pages.addView(mapScroll, FrameLayout.LayoutParams(-1, -1))
        appsScroll = ScrollView(this)
        appsList = LinearLayout(this)
        appsList.orientation = LinearLayout.VERTICAL
        appsScroll.addView(appsList, FrameLayout.LayoutParams(-1, -2))
        appsScroll.visibility = View.GONE
        pages.addView(appsScroll, FrameLayout.LayoutParams(-1, -1))

        val tabs = LinearLayout(this)
        tabs.gravity = Gravity.CENTER
        tabs.setPadding(0, dp(6), 0, dp(10))
        addTab(tabs, "答题地图", R.drawable.qg_ic_star) { selectTab(false) }
        addTab(tabs, "我的应用", R.drawable.qg_ic_home) { selectTab(true) }
        addTab(tabs, "管理应用", R.drawable.qg_ic_sliders, ChildHomeClickListener(this, 0))
        addTab(tabs, "APP启动检查", R.drawable.qg_ic_check) { ChildHomeAction(this, 2).invoke() }
        addTab(tabs, "权限", R.drawable.qg_ic_shield, ChildHomeClickListener(this, 1))
        addTab(tabs, "AI辅导", R.drawable.qg_ic_message, ChildHomeClickListener(this, 3))
        addTab(tabs, "家长设置", R.drawable.qg_ic_key) { openParentGate(this) }
        column.addView(tabs, LinearLayout.LayoutParams(-1, -2))
        setContentView(content)
    }

    private fun addTab(parent: LinearLayout, label: String, iconRes: Int, listener: View.OnClickListener) {
        val tab = TextView(this)
        tab.text = label
        tab.textSize = 12f
        tab.gravity = Gravity.CENTER
        tab.setTextColor(ColorPalette.slate900)
        tab.setCompoundDrawablesWithIntrinsicBounds(null, tintedDrawable(iconRes, ColorPalette.indigo600), null, null)
        tab.compoundDrawablePadding = dp(2)
        tab.setOnClickListener(listener)
        parent.addView(tab, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /** Reads the extras that LorreVelHelper.launchHome puts on the home intent. */
    fun handleLaunchExtras(intent: Intent) {
        val hint = intent.getStringExtra("lorrevel.returnHint")
        if (hint != null) {
            intent.removeExtra("lorrevel.returnHint")
            returnHint.text = when (hint) {
                "TIME" -> "今天的可用时间用完了，答题可以获得更多能量。"
                "SCHEDULE" -> "现在不在可用时段，到时间后再来吧。"
                else -> "这个应用现在不能打开，先回到桌面吧。"
            }
            returnHint.visibility = View.VISIBLE
            returnHint.removeCallbacks(hideReturnHint)
            returnHint.postDelayed(hideReturnHint, 6000L)
        }
        // An answer given in the quiz screen is shown on the map after the next map load.
        pendingFeedback = intent.readEarlyAnswerFeedback() ?: pendingFeedback
        if (intent.getBooleanExtra("lorrevel.openApps", false)) {
            intent.removeExtra("lorrevel.openApps")
            selectTab(true)
        }
        if (intent.getBooleanExtra("lorrevel.openQuiz", false)) {
            intent.removeExtra("lorrevel.openQuiz")
            openQuiz()
        }
    }

    private val hideReturnHint = Runnable { returnHint.visibility = View.GONE }

    /** Shows the app list (true) or the quiz map (false). */
    fun selectTab(showApps: Boolean) {
        showingApps = showApps
        appsScroll.visibility = if (showApps) View.VISIBLE else View.GONE
        mapScroll.visibility = if (showApps) View.GONE else View.VISIBLE
        if (showApps) renderApps()
    }

    /** Opens the quiz screen for today's bank. */
    fun openQuiz() {
        if (hideQuizUi) {
            showMessage("答题还没有开启，请家长先开启管控")
            return
        }
        startActivity(Intent(this, QuizActivity::class.java))
    }

    private fun onLevelPlay(day: LocalDate) {
        // Only today's bank is answered; earlier days open in the map as history.
        if (day == lorreVel().getCurrentDate()) openQuiz()
    }

    /** Renders the app list, one row per allowed app, and the load error if there is one. */
    fun renderApps() {
        val list = apps
        if (list == shownApps && appsList.childCount > 0) return
        shownApps = list
        appsList.removeAllViews()
        if (appsError.isNotEmpty()) addBodyText(appsList, appsError, 14, ColorPalette.systemOrange)
        if (list.isEmpty()) {
            addBodyText(appsList, "还没有可以使用的应用。请家长在「管理应用」里添加。", 14, ColorPalette.slate500)
                .setPadding(0, dp(16), 0, 0)
            return
        }
        for (app in list) {
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dp(12), dp(10), dp(12), dp(10))
            row.background = rippleWith(roundedBackground(Color.WHITE, 16), 16, ColorPalette.indigo50)
            val icon = ImageView(this)
            runCatching { icon.setImageDrawable(packageManager.getApplicationIcon(app.pkg)) }
            row.addView(icon, LinearLayout.LayoutParams(dp(40), dp(40)))
            val label = addBodyText(row, app.label, 16, if (app.launchable) ColorPalette.slate900 else ColorPalette.slate500)
            val labelParams = LinearLayout.LayoutParams(0, -2, 1f)
            labelParams.marginStart = dp(12)
            label.layoutParams = labelParams
            row.contentDescription = app.label
            row.setOnClickListener { openApp(app) }
            val params = LinearLayout.LayoutParams(-1, -2)
            params.topMargin = dp(8)
            appsList.addView(row, params)
        }
    }

    /**
     * Opens an allowed app through the child-mode controller, which checks it first
     * (GateTask kind 5: ChildHomeCoroutine kind 6 inside kind 3).
     */
    fun openApp(app: ChildApp) {
        if (!app.launchable) {
            showMessage("这个应用暂时打不开")
            return
        }
        GateTask(5, this, app).invoke()
    }

    fun lorreVel(): LorreVel = session

    fun childSession(): LorreVel = session

    /** The child-mode controller of the application (device owner, lock task, policies). */
    fun getSessionState2(): ChildModeController =
        (applicationContext as MainApplication).repositoryProvider.value

    fun childModeController(): ChildModeController = getSessionState2()

    /** The parent account: sign-in, the child's profile, and the control authorization. */
    fun getChildSession(): ParentAccountManager =
        (applicationContext as MainApplication).receiverProvider.value

    /** True while control is on: apps cannot be managed and the parent account stays signed in. */
    fun isManaging(): Boolean = getSessionState2().isGranted() || session.isEnabled()

    /** A row of the control dialog: the label on the left, [trailing] on the right. */
    fun addRow(parent: LinearLayout, label: String, trailing: View, height: Int = dp(40)): LinearLayout {
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER_VERTICAL
        val text = addBodyText(row, label, 15, ColorPalette.slate900)
        text.layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        row.addView(trailing, LinearLayout.LayoutParams(-2, height))
        parent.addView(row, LinearLayout.LayoutParams(-1, dp(40)))
        return row
    }

    fun createCheckIcon(): ImageView {
        val icon = ImageView(this)
        icon.setImageDrawable(tintedDrawable(R.drawable.qg_ic_check, ColorPalette.systemGreenDark))
        icon.contentDescription = "已开启"
        return icon
    }

    fun getNumberTypeface(): Typeface =
        ResourcesCompat.getFont(this, R.font.sora_bold) ?: Typeface.DEFAULT_BOLD

    /** The y the map scrolls to when the child taps "today": today's row near the top third. */
    fun getScrollTargetY(): Int =
        (questMap.todayTop - mapScroll.height / 3).coerceAtLeast(0)

    fun onContentScrolled() {
        returnHint.visibility = View.GONE
    }

    /** Keeps the power button in step with the control state. */
    fun updatePowerButton(on: Boolean) {
        val button = powerButton ?: return
        button.contentDescription = if (on) "关闭管控" else "开启管控"
        button.setColorFilter(if (on) ColorPalette.systemGreenDark else ColorPalette.slate500)
        button.isEnabled = !isSwitching
    }

    /** Turns control on (with the parent approval of [identity]) or off, then redraws. */
    fun runSyncAction(enable: Boolean, identity: AccountIdentity?) {
        if (isSwitching) return
        isSwitching = true
        actionInProgress = true
        showSwitchProgress(true)
        lifecycleScope.launch {
            try {
                ChildModeSwitchTask(this@ChildHomeActivity, enable, identity).run()
            } finally {
                actionInProgress = false
            }
        }
    }

    fun showSwitchProgress(show: Boolean) {
        powerButton?.alpha = if (show) 0.4f else 1f
        powerButton?.isEnabled = !show
    }

    /**
     * Lifting control (BackgroundTaskLambda kind 6): the controller lifts the HOME alias, the
     * restrictions and suspensions with today's usage, and this activity leaves lock task.
     */
    suspend fun disableControl(): ControlResult = coroutineScope {
        BackgroundTaskLambda(6, null, this@ChildHomeActivity).invoke(this) as ControlResult
    }

    /**
     * After control was turned on, the controller pins this task. Returns true when this
     * activity was replaced by the home the controller routes to.
     */
    fun handleControlEnabled(): Boolean {
        runCatching { getSessionState2().enforceKioskLock(this) }
        if (getSessionState2().isChildHomeActive() && this !is CompatibleChildHomeActivity) {
            LorreVelHelper.launchHome(LorreVelHelper.sharedInstance, this)
            finish()
            return true
        }
        return false
    }

    fun updateStatus() {
        updatePowerButton(isManaging())
    }

    fun updateControls() {
        refreshHeader()
    }

    fun reloadState() {
        lastAppsLoadedAt = -1L
        requestRefresh()
    }

    fun openPermissionSettings() {
        startActivity(Intent(this, PermissionSetupActivity::class.java).putExtra("ticket", ParentAuthGate.issueToken()))
    }

    /** Runs [action] after the parent signs in with the PIN (the gate of the parent screens). */
    fun requireSignIn(action: () -> Any?) {
        requireAuthThen { action() }
    }

    fun requireAppsAccess(action: () -> Any?) = requireSignIn(action)

    fun onProfileClick() {
        lifecycleScope.launch { app.lorrevel.ui2.LaunchCoroutine(this@ChildHomeActivity, 0).run() }
    }

    /**
     * The child's profile: nickname, gender (with the matching avatar) and grade, saved to the
     * parent account. Without a signed-in parent it offers the sign-in first; [stale] says the
     * profile shown is the last one saved on this phone.
     */
    fun showProfileDialog(identity: AccountIdentity?, profile: ChildProfile, stale: Boolean) {
        if (identity == null && !stale) {
            val dialog = AlertDialog.Builder(this)
                .setTitle("孩子资料")
                .setMessage("登录家长账号后，可以给孩子设置昵称、性别和年级。")
                .setNegativeButton("取消", null)
                .create()
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "登录") { _, _ -> DialogAction2(dialog, this).invoke() }
            dialog.show()
            styleDialogButtons(dialog)
            return
        }
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(24), dp(8), dp(24), dp(8))
        if (stale) addBodyText(content, "暂时连不上家长账号，显示的是上次保存的资料。", 13, ColorPalette.systemOrange)
        val preview = ImageView(this)
        content.addView(preview, LinearLayout.LayoutParams(dp(72), dp(72)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val namePreview = addBodyText(content, profile.nickname.ifBlank { "还没有昵称" }, 17, ColorPalette.slate900)
        namePreview.gravity = Gravity.CENTER
        val nickname = addTextInput(content, "昵称（最多 10 个字）", profile.nickname)
        val counter = addBodyText(content, "", 12, ColorPalette.slate500)
        counter.gravity = Gravity.END
        updateNicknameCount(counter, this, nickname.length())
        nickname.addTextChangedListener(NameWatcher(namePreview, counter, this))
        val genders = RadioGroup(this)
        genders.orientation = LinearLayout.HORIZONTAL
        val genderButtons = ArrayList<RadioButton>()
        for (gender in ChildProfile.genders as List<String>) {
            val button = RadioButton(this)
            button.id = View.generateViewId()
            button.text = gender.ifEmpty { "不填" }
            genders.addView(button)
            genderButtons.add(button)
        }
        content.addView(genders)
        styleRadioGroup(genders)
        genders.setOnCheckedChangeListener(ChildHomeCheckListener(genderButtons, preview, this))
        genders.check(genderButtons[(ChildProfile.genders.indexOf(profile.gender)).coerceAtLeast(0)].id)
        val grades = (ChildProfile.grades as List<String>).map { it.ifEmpty { "不填" } }
        val grade = addSpinner(content, "年级", grades, (ChildProfile.grades.indexOf(profile.grade)).coerceAtLeast(0)) {}
        val dialog = AlertDialog.Builder(this)
            .setTitle("孩子资料")
            .setView(ScrollView(this).apply { addView(content) })
            .setNegativeButton("取消", null)
            .create()
        if (identity != null) dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "退出登录", DialogClickHandler2(this, dialog))
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "保存") { _, _ -> }
        dialog.show()
        styleDialogButtons(dialog)
        // The save button keeps the dialog open until the profile is saved (ChildHomeCoroutine kind 4).
        val save = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        save.setOnClickListener(ChildProfileSubmitListener(nickname, this, genderButtons, grade, save, genders, dialog))
    }

    /** Shows the child's nickname in the top bar (or the app name when there is none). */
    fun updateProfile(profile: ChildProfile) {
        titleView.text = profile.nickname.ifBlank { getString(R.string.app_name) }
    }

    /** The guide step shown last: the intro and the sign-in form show once when the guide reaches them. */
    private var guideStep: FirstRunPhase? = null

    /** Shows the first-run guide step the gate store is at, if any. */
    fun refreshGuide() {
        val phase = session.getFirstRunPhase()
        val entered = phase != guideStep
        guideStep = phase
        when (phase) {
            FirstRunPhase.INTRO -> if (entered) showIntro { ChildHomeAction(this, 7).invoke() }
            // The compact sign-in form; once signed in with a management password the guide goes on.
            FirstRunPhase.ACCOUNT -> if (entered) app.valranix.AppUtils.showParentLoginDialog(this, app.lorrevel.ui2.ManagementAction.LOGIN, { _: Any? ->
                if (session.hasPin()) ChildHomeAction(this, 6).invoke() else { guideStep = null; refreshGuide() }
            }, false)
            FirstRunPhase.SETUP -> if (!firstRunSetupShown) {
                firstRunSetupShown = true
                setupLauncher.launch(
                    Intent(this, PermissionSetupActivity::class.java)
                        .putExtra("lorrevel.firstRunSetup", true),
                )
            }
            // The guide ends; the home hint then shows once (FirstVisitHintRunnable).
            FirstRunPhase.HOME_HINTS -> monitor.DeferredAction(0, this, ChildHomeActivity::class.java, "endGuide", "endGuide()V", 0, 0, 17).invoke()
            null -> Unit
        }
        LorreVelHelper.showFirstVisitHint(this, phase == null || phase == FirstRunPhase.HOME_HINTS)
    }

    /** The first-run intro over the home; its forward button removes it, then runs [onForward]. */
    fun showIntro(onForward: () -> Unit) {
        findViewById<FrameLayout>(android.R.id.content)!!.addView(app.lorrevel.ui2.ChildHomeSheet(this, onForward).root, FrameLayout.LayoutParams(-1, -1))
    }

    // ---- the refresh loop (ChildHomeRefresh.chp) ----

    suspend fun listenForRefresh(signal: Channel<Unit>) {
        refreshSignal = signal
        try {
            kotlinx.coroutines.awaitCancellation()
        } finally {
            if (refreshSignal === signal) refreshSignal = null
        }
    }

    /** Wakes the refresh loop before its next one-second tick. */
    fun requestRefresh() {
        refreshSignal?.trySend(Unit)
    }

    fun loadInitialState() {
        getSessionState2().initializeState()
    }

    fun shouldStopRefresh(): Boolean = isFinishing || isDestroyed

    /** Redraws the guide when the first-run phase moves on, and the header when control switches. */
    suspend fun observeChanges() {
        var phase = session.getFirstRunPhase()
        var managing = isManaging()
        while (true) {
            kotlinx.coroutines.delay(500L)
            val nextPhase = session.getFirstRunPhase()
            val nextManaging = isManaging()
            if (nextPhase != phase) refreshGuide()
            if (nextManaging != managing) requestRefresh()
            phase = nextPhase
            managing = nextManaging
        }
    }

    fun isMonitorEnabled(): Boolean = session.isEnabled()

    fun refreshHeader() {
        hideQuizUi = !session.isEnabled()
        energyCard.cardLayout.visibility = if (hideQuizUi) View.GONE else View.VISIBLE
        updatePowerButton(isManaging())
    }

    fun refreshUsage() {
        session.refreshUsage(false)
    }

    fun loadApps(): List<ChildApp> = buildAppList(this)

    fun loadGate(): GateState = LorreVelHelper.sharedInstance.buildStatus(this)

    /** The child-mode controller as the refresh loop drives it: keeps this task pinned. */
    fun gateSync(): ChildModeController = getSessionState2()

    /**
     * Applies the current gate to the device policy (ChildHomeContinuation kind 9) and returns it;
     * throws the controller's message when the policy could not be confirmed.
     */
    fun syncGate(gate: GateState): GateState =
        ChildHomeContinuation(this, null, 9).invokeSuspend(Unit) as GateState

    /** Today's energy: the time left in this round (or today), and the progress towards more. */
    fun loadEnergy(gate: GateState): ChildEnergy {
        val remaining = gate.roundRemaining ?: gate.totalRemaining
        val disabled = gate.reason != app.lorrevel.ui2.BlockReason.NONE && remaining == null
        return ChildEnergy(remaining, gate.totalRemaining, disabled, gate.reason.name, gate.playUnlockProgress, session.getRoundRevision())
    }

    fun showPermissionHint(show: Boolean) {
        if (show) {
            returnHint.text = getString(R.string.lorrevel_child_check_permissions)
            returnHint.visibility = View.VISIBLE
        }
    }

    fun renderState() {
        if (showingApps) renderApps()
        updatePowerButton(isManaging())
    }

    /** Reads the map: the days with their levels, today, whether a quiz is running, the pending id. */
    suspend fun loadSummary(showPending: Boolean): Pair<Triple<List<LearningDay>, LocalDate?, Boolean>, String?> =
        @Suppress("UNCHECKED_CAST")
        (ChildHomeLoader(this, showPending, null).invokeSuspend(Unit) as Pair<Triple<List<LearningDay>, LocalDate?, Boolean>, String?>)

    fun showSummary(days: List<LearningDay>, today: LocalDate, quizActive: Boolean, pendingId: String?) {
        dayEntries = days
        questMap.focusScreen = days
        questMap.focusX = today
        questMap.quizPref = quizDue || quizActive
        questMap.controlEnabled = isManaging()
        questMap.activeQuizId = pendingId
        questMap.rebuild()
        val feedback = pendingFeedback
        if (feedback != null) {
            pendingFeedback = null
            questMap.post(QuizMapAnswerAnimator(this, null, days, feedback, null, feedback.day))
        }
    }

    /** Scrolls the map to today once, after the first layout that gave today its place. */
    fun scrollToTodayOnce() {
        if (initialScrollDone || questMap.todayBottom <= questMap.todayTop || mapScroll.height <= 0) return
        initialScrollDone = true
        mapScroll.scrollTo(0, getScrollTargetY())
    }

    companion object {
        // Read by the merged listener classes before they run; they carry no state.
        const val CLASS_INIT = 0
        const val DEFAULT_VALUE = 0
        const val INIT_MARKER = 0
        const val STATIC_MARKER = 0
        const val stable = 0
        const val initToken = 0
        const val launchCount = 0

        /**
         * The apps on the desktop: every launcher app the parent allowed (managed or free), and
         * the phone and emergency apps, which stay reachable in child mode.
         */
        @JvmStatic
        fun buildAppList(activity: ChildHomeActivity): List<ChildApp> {
            val query = PackageQuery(activity)
            val allowed = HashSet<String>()
            allowed.addAll(activity.session.allPackagesOrdered() as Set<String>)
            allowed.addAll(query.getInstalledCallSupportPackages() as Set<String>)
            allowed.remove(activity.packageName)
            return (query.getLauncherApps() as List<ChildApp>).filter { it.pkg in allowed }
        }

        /** Shows "n/10" under the nickname field, red once the name is too long. */
        @JvmStatic
        fun updateNicknameCount(counter: TextView, activity: ChildHomeActivity, length: Int) {
            counter.text = "$length/10"
            counter.setTextColor(if (length > 10) ColorPalette.systemOrange else ColorPalette.slate500)
        }

        /** Opens the parent settings behind the PIN gate. */
        @JvmStatic
        fun openParentGate(activity: ChildHomeActivity) {
            activity.requireAuthThen {
                activity.startActivity(Intent(activity, QuizHomeActivity::class.java))
            }
        }
    }
}
