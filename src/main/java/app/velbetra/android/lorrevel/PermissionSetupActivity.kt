package app.velbetra.android.lorrevel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.view.ViewGroup
import android.widget.ScrollView
import app.lorrevel.ui2.AuthorizationRow
import app.lorrevel.ui2.CategoryPresets
import app.lorrevel.ui2.ControlAuthorizationSnapshot
import app.lorrevel.ui2.ScrollRunnable
import app.lorrevel.ui2.ControlResult
import app.lorrevel.ui2.DialogClickHandler
import app.lorrevel.ui2.DialogAction
import app.lorrevel.ui2.GateTask
import app.lorrevel.ui2.FirstRunPhase
import app.lorrevel.ui2.ResultAndInsetCallback
import app.lorrevel.ui2.SetupBaseActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import android.os.Build
import app.lorrevel.ui2.buildPermissionPage
import app.lorrevel.ui2.grantedPermissions
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.PermissionKind
import app.lorrevel.ui2.PermissionSetupActions
import app.lorrevel.ui2.PermissionSetupCoroutine
import app.lorrevel.ui2.PermissionSetupTask
import app.lorrevel.ui2.PermissionStateLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The permission setup screen: lists accessibility, usage access, overlay, battery optimisation,
 * notifications and the device-admin state, opens the system page for each, re-reads the state
 * when the user comes back, and reports ready once every required permission is granted.
 */
class PermissionSetupActivity : SetupBaseActivity() {

    @JvmField val scope: CoroutineScope = MainScope()
    @JvmField var state: ControlAuthorizationSnapshot? = null
    @JvmField var status: ControlResult? = null
    @JvmField var extraMessage: String = ""
    @JvmField var checklistOpen = false
    @JvmField var busy = false
    @JvmField var destroyed = false
    @JvmField var runtimePending = false
    @JvmField var startAllowed = false
    @JvmField var needsRecheck = false
    @JvmField var removingRoot = false
    @JvmField var resumed = false
    @JvmField var forceStopped = false
    private var loadJob: Job? = null

    /** True once the notification permission was asked for at run time. */
    @JvmField var askedNotificationPermission = false

    /** Asks for the notification permission at run time (Android 13 and later). */
    @JvmField val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ResultAndInsetCallback(4, this) as ActivityResultCallback<Boolean>,
    )

    fun store(): LorreVel = session

    fun lorreVel(): LorreVel = session

    fun isParentVerified(): Boolean = ParentAuthGate.isAuthorized(session.getAuthRevision())

    /** Runs [task] after the parent PIN (or its first setting) has been entered. */
    fun requireParentAuth(task: () -> Unit) {
        showPasswordDialog(this, !session.hasPin(), null, null, task, 30)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing) return
        createSheet("管控授权", "正在读取授权状态…", true, Pair("返回", ::onReady))
        // Redraws as soon as the accessibility service connects or disconnects.
        scope.launch { PermissionSetupCoroutine(this@PermissionSetupActivity, 0).run() }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Back from a system page: redraw only if something changed.
        checkPermissions(state != null)
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Reads the state again; with [onlyIfChanged] the page is redrawn only when it changed. */
    fun checkPermissions(onlyIfChanged: Boolean) {
        loadJob?.cancel()
        loadJob = scope.launch { PermissionStateLoader(this@PermissionSetupActivity, onlyIfChanged).invoke() }
    }

    fun recheckPermissions() {
        needsRecheck = false
        checkPermissions(false)
    }

    fun updateUi(onlyIfChanged: Boolean) {
        val current = state
        if (current != null && !onlyIfChanged) {
            renderContent(this, current)
        } else {
            checkPermissions(onlyIfChanged)
        }
    }

    /**
     * Back and "返回": during the first-run guide with every required permission granted the guide
     * moves on to the home hints; otherwise the screen just leaves.
     */
    override fun onReady() {
        if (isFirstRunSetup && startAllowed && store().getFirstRunPhase() == FirstRunPhase.SETUP && store().getFirstRunMode() != null) {
            DialogAction(true, this).invoke()
            return
        }
        if (isFirstRunSetup) finishWithResult() else finish()
    }

    /** The guide is at its home hints now; the screen that started the guide shows them. */
    fun showHomeHints() {
        finishWithResult()
    }

    /** Opens the system page of [kind]; the state is read again in onResume. */
    fun openSettings(kind: PermissionKind) {
        val action = kind.settingsAction ?: return
        // The page for this app first, the general page when a system has no such page.
        val intents = arrayListOf<Intent>()
        when (kind) {
            PermissionKind.OVERLAY, PermissionKind.APP_UPDATES, PermissionKind.BATTERY ->
                intents.add(Intent(action, Uri.parse("package:$packageName")))
            PermissionKind.NOTIFICATIONS ->
                intents.add(Intent(action).putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
            else -> Unit
        }
        intents.add(Intent(action))
        val prefs = getSharedPreferences("permission-setup", MODE_PRIVATE)
        if (kind == PermissionKind.NOTIFICATIONS && Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("asked", false)) {
            // The first time, the system asks; after that only the settings page can grant it.
            PermissionSetupTask(this, {
                runtimePending = true
                GateTask(13, prefs, this).invoke()
            }, 1).invoke()
        } else {
            PermissionSetupTask(this, { GateTask(14, intents, this).invoke() }, 1).invoke()
        }
    }

    companion object {
        @JvmField val REQUEST_CODE = 4102
        @JvmField val initialStep = 0
        @JvmField val stable = 0

        /** Reads every permission and the device-admin state off the main thread. */
        @JvmStatic
        suspend fun refreshStatus(activity: PermissionSetupActivity): ControlAuthorizationSnapshot =
            withContext(Dispatchers.IO) { buildPermissionPage(activity, grantedPermissions(activity)) }

        /** Draws the page for [loaded]. */
        @JvmStatic
        fun renderContent(activity: PermissionSetupActivity, loaded: ControlAuthorizationSnapshot) {
            val subtitle = if (loaded.requiredDone) "必需权限已全部开启" else "请开启以下权限，守护才能生效"
            // The page keeps its scroll position when it redraws (the sheet's ScrollView is its root's last child).
            val oldRoot = activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) as? ViewGroup
            val scrollY = (oldRoot?.getChildAt(oldRoot.childCount - 1) as? ScrollView)?.scrollY ?: 0
            val page = activity.createSheet("管控授权", subtitle, true, Pair("返回", activity::onReady))
            if (activity.extraMessage.isNotEmpty()) {
                activity.addToneTextRow(page, activity.extraMessage, CategoryPresets.warning)
            }
            activity.status?.let { result ->
                activity.addToneTextRow(page, result.message, if (result.success) CategoryPresets.success else CategoryPresets.warning)
            }
            activity.addToneTextRow(page, loaded.summary, CategoryPresets.info)
            for ((heading, rows) in listOf("必需权限" to loaded.requiredRows, "建议开启" to loaded.recommendedRows)) {
                activity.addTitle(page, heading, 14)
                for (row in rows as List<AuthorizationRow>) {
                    val tone = if (row.ready) CategoryPresets.success else if (row.isGranted()) CategoryPresets.warning else CategoryPresets.neutral
                    activity.addToneTextRow(page, "${row.title}：${row.status}", tone)
                    val kind = row.permission
                    if (!row.ready && kind != null && kind.settingsAction != null) {
                        activity.addButton(page, "去开启${kind.title}", kind.required) { activity.openSettings(kind) }
                    }
                }
            }
            loaded.message?.let { activity.addToneTextRow(page, it, CategoryPresets.info) }
            // The checklist of what each permission is for folds open and shut.
            val header = LinearLayout(activity)
            header.orientation = LinearLayout.HORIZONTAL
            val chevron = ImageView(activity)
            val body = LinearLayout(activity)
            body.orientation = LinearLayout.VERTICAL
            activity.addTitle(header, "各项权限的用途", 14)
            header.addView(chevron)
            for (kind in PermissionKind.entries) {
                val text = kind.description ?: continue
                activity.addBodyText(body, "${kind.title}：$text", 13, CategoryPresets.neutral.fg)
            }
            page.addView(header)
            page.addView(body)
            header.setOnClickListener(DialogClickHandler(activity, body, chevron, header))
            setChecklistExpanded(body, chevron, header, activity.checklistOpen)
            if (loaded.protection.admin && !loaded.protection.owner) {
                activity.addButton(page, "解除普通管理员授权", false) { (PermissionSetupActions(activity, 3) as () -> Any?).invoke() }
            }
            // The first-run guide takes the learning mode here (BackgroundTaskLambda kind 14).
            if (activity.isFirstRunSetup && activity.store().getFirstRunPhase() == FirstRunPhase.SETUP) {
                activity.addTitle(page, "学习模式", 14)
                for (mode in listOf("earn", "play", "study")) {
                    activity.addButton(page, app.lorrevel.ui2.modeName(mode), mode == activity.store().getFirstRunMode()) {
                        activity.scope.launch {
                            runCatching { monitor.BackgroundTaskLambda(14, activity, mode).invoke(this) }
                                .onFailure { activity.showMessage("暂时无法设置学习模式，请重试") }
                            activity.updateUi(false)
                        }
                    }
                }
            }
            if (loaded.requiredDone) {
                activity.addButton(page, "完成", true) { activity.onReady() }
            } else {
                activity.addButton(page, "重新检查", false) { (PermissionSetupActions(activity, 2) as () -> Any?).invoke() }
            }
            (page.parent as? ScrollView)?.let { it.post(ScrollRunnable(it, scrollY, 1)) }
        }

        /** Shows or hides the checklist [body] and turns the [chevron] to match. */
        @JvmStatic
        fun setChecklistExpanded(body: LinearLayout, chevron: ImageView, header: LinearLayout, expanded: Boolean) {
            body.visibility = if (expanded) View.VISIBLE else View.GONE
            chevron.rotation = if (expanded) 90f else 0f
            header.contentDescription = if (expanded) "收起权限用途" else "展开权限用途"
        }
    }
}
