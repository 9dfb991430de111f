/*
 * Runs one of the child home screen's actions on the given ChildHomeActivity, picked by an integer
 * code, each time the object is invoked as a function. Most codes start UI work and return Unit:
 * switching tabs, opening the app check or permission setup screens, advancing the first-run
 * guide, syncing, or stopping lock task mode. Codes 8, 11, 12 and 13 return a value instead. Code
 * 4 builds one of two dialogs: a confirmation to turn control off, or a summary before turning it
 * on. For the summary it may launch a coroutine that updates the AI status rows, and dismissing
 * the dialog cancels that coroutine.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppLaunchCheckActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import permissions.PermissionStatus
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements a no-argument function type so an instance can be passed as a callback; the return
 * type is Any because a few codes produce values.
 */
class ChildHomeAction(
    private val activity: ChildHomeActivity,
    private val action: Int,
) : () -> Any {
    // Runs the child home action selected by [action]; some actions return a value instead of Unit.
    override fun invoke(): Any {
        when (action) {
            0 -> activity.selectTab(false)
            1 -> activity.selectTab(true)
            2 -> {
                // The app check screen is refused while another action is pending or control is
                // active, and the message asks the user to turn control off first.
                if (activity.actionInProgress || activity.isManaging()) {
                    activity.showMessage("请先关闭管控，再检查应用")
                } else {
                    activity.startActivity(Intent(activity, AppLaunchCheckActivity::class.java))
                }
            }
            // Code 3 runs a ChildHomeContinuation in mode 1 in the activity's scope; the cast
            // adapts it to the block type that launch expects.
            3 -> activity.scope.launch(block = ChildHomeContinuation(activity, null, 1) as suspend CoroutineScope.() -> Unit)
            4 -> {
                val childSession = activity.getSessionState2()
                // Nothing happens until the session state is initialized and no other action is
                // running, so taps made while an action is pending are ignored.
                if (childSession.initialized_get && !activity.actionInProgress) {
                    // The flag named creating is true when the session is granted or the child
                    // session is enabled; that case offers to turn control off, and the else
                    // branch offers to turn it on.
                    val creating = childSession.isGranted() || activity.childSession().isEnabled()
                    if (creating) {
                        val hasParentPassword = activity.childSession().hasPin()
                        // runCatching makes any exception from the device policy manager count as
                        // not active, so the dialog is still shown.
                        val devicePolicyEnabled = runCatching {
                            childSession.devicePolicy.devicePolicyManager.isAdminActive(childSession.devicePolicy.adminComponent)
                        }.getOrDefault(false)
                        // While device admin is active, the message gains a sentence saying the
                        // authorization is kept for next time; otherwise an empty suffix is
                        // appended.
                        val retainedAuthorization = if (devicePolicyEnabled) {
                            "设备管理授权会保留，下次可以再开启。"
                        } else {
                            ""
                        }
                        // Without a parent PIN, the message asks the user to set one first and the
                        // positive button label changes to match; both cases confirm through
                        // ConfirmClickAction mode 0.
                        val message = if (hasParentPassword) {
                            "验证家长密码后，将停止计时和答题，并可回到系统桌面。"
                        } else {
                            "首次关闭前，请先设置家长管理密码。关闭后将停止计时和答题，并可回到系统桌面。"
                        }
                        val dialog = AlertDialog.Builder(activity)
                            .setTitle("关闭管控？")
                            .setMessage(message + retainedAuthorization)
                            .setNegativeButton("取消", null)
                            .setPositiveButton(
                                if (hasParentPassword) "继续验证" else "设置密码",
                                ConfirmClickAction(activity, 0),
                            )
                            .show()
                        // Buttons are styled after show() because AlertDialog creates its buttons
                        // only once it is shown.
                        activity.styleDialogButtons(dialog)
                    } else {
                        // Checks run in order: a launch-check message is shown as it is, then a
                        // missing device-owner lock shows the authorization-required text, and the
                        // start dialog is built only when both checks pass.
                        val notReady = childSession.getLaunchCheckMessage()
                        if (notReady != null) {
                            activity.showMessage(notReady)
                        } else if (!childSession.isDeviceOwnerLocked()) {
                            activity.showMessage(activity.getString(R.string.lorrevel_control_device_authorization_required))
                        } else {
                            // Builds a vertical column padded 24dp on both sides, 6dp at the top
                            // and 10dp at the bottom; it is later wrapped in a ScrollView so long
                            // content can scroll.
                            val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
                            content.setPadding(activity.dp(24), activity.dp(6), activity.dp(24), activity.dp(10))
                            // The title names the current quick mode at text size 15 and passes an
                            // empty string to modeName when no mode is set.
                            activity.addTitle(
                                content,
                                activity.getString(
                                    R.string.lorrevel_control_current_mode,
                                    modeName(activity.childSession().getQuickMode() ?: ""),
                                ),
                                15,
                            ).setTypeface(activity.mediumTypeface)
                            // The child bank and mistake-review rows appear only when those
                            // features are present, each with a check icon.
                            if (activity.childSession().getChildBankAccessRevision() != null) {
                                activity.addRow(
                                    content,
                                    activity.getString(R.string.lorrevel_control_child_bank),
                                    activity.createCheckIcon(),
                                )
                            }
                            if (activity.childSession().isAutoReviewMistakes()) {
                                activity.addRow(
                                    content,
                                    activity.getString(R.string.lorrevel_control_mistakes),
                                    activity.createCheckIcon(),
                                )
                            }
                            // Guidance is read from the lorrevel-ai preferences (default false)
                            // and study analysis from the session. An enabled feature maps to the
                            // FrameLayout holding its spinner, and a disabled one maps to null,
                            // which filterNotNull drops. For example, guidance on and study off
                            // yields a one-element list.
                            val aiStatuses = listOf(
                                Pair(
                                    R.string.lorrevel_control_ai_guidance,
                                    activity.applicationContext.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)
                                        .getBoolean("guidanceEnabled", false),
                                ),
                                Pair(
                                    R.string.lorrevel_control_ai_study,
                                    activity.childSession().isStudyAnalysisEnabled(),
                                ),
                            ).map { (labelRes, checking) ->
                                if (checking) {
                                    // also returns the FrameLayout after it has been added to the
                                    // row, so the list keeps a handle to the spinner container.
                                    FrameLayout(activity).also { status ->
                                        status.addView(
                                            ProgressBar(activity, null, android.R.attr.progressBarStyleSmall).apply {
                                                // The 18dp spinner is tinted indigo, and its content
                                                // description gives screen readers the checking
                                                // text, since the spinner has no visible label.
                                                indeterminateTintList =
                                                    ColorStateList.valueOf(ColorPalette.indigo600)
                                                contentDescription =
                                                    activity.getString(R.string.lorrevel_control_ai_checking)
                                            },
                                            FrameLayout.LayoutParams(
                                                activity.dp(18),
                                                activity.dp(18),
                                                Gravity.END or Gravity.CENTER_VERTICAL,
                                            ),
                                        )
                                        activity.addRow(
                                            content,
                                            activity.getString(labelRes),
                                            status,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                        )
                                    }
                                } else {
                                    // A disabled feature gets a static 12sp slate "off" label,
                                    // which needs no later update.
                                    activity.addRow(
                                        content,
                                        activity.getString(labelRes),
                                        TextView(activity).apply {
                                            setText(R.string.lorrevel_control_ai_off)
                                            textSize = 12f
                                            setTextColor(ColorPalette.slate500)
                                        },
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                    )
                                    null
                                }
                            }.filterNotNull()
                            // The strong behavior row is always shown with a check icon, unlike
                            // the conditional rows above.
                            activity.addRow(
                                content,
                                activity.getString(R.string.lorrevel_control_strong_behavior),
                                activity.createCheckIcon(),
                            )
                            // The settings hint gets 12dp above and 4dp below to separate it from
                            // the rows and the warning.
                            activity.addBodyText(
                                content,
                                activity.getString(R.string.lorrevel_control_settings_hint),
                                13,
                                ColorPalette.slate500,
                            ).setPadding(0, activity.dp(12), 0, activity.dp(4))
                            activity.addToneTextView(
                                content,
                                activity.getString(R.string.lorrevel_control_warning),
                                CategoryPresets.warning,
                                13,
                                R.drawable.qg_ic_alert,
                            )
                            // Confirming starts control through ConfirmClickAction mode 1;
                            // cancelling only closes the dialog.
                            val dialog = AlertDialog.Builder(activity)
                                .setTitle(R.string.lorrevel_control_start)
                                .setView(ScrollView(activity).apply { addView(content) })
                                .setNegativeButton("取消", null)
                                .setPositiveButton("开启", ConfirmClickAction(activity, 1))
                                .show()
                            activity.styleDialogButtons(dialog)
                            // With no AI row checking, no coroutine is launched and no dismiss
                            // listener is installed.
                            val aiStatusJob = if (aiStatuses.isEmpty()) {
                                null
                            } else {
                                // The application context is captured before launch and passed to
                                // ChildHomeCoroutine mode 5 together with the dialog and the
                                // spinner containers.
                                val applicationContext = activity.applicationContext
                                activity.scope.launch {
                                    ChildHomeCoroutine(dialog, aiStatuses, activity, applicationContext, null, 5)()
                                }
                            }
                            // Dismissing the dialog cancels the status job, so it stops updating
                            // rows of a dialog that is gone.
                            aiStatusJob?.let { pendingStatusUpdate ->
                                dialog.setOnDismissListener {
                                    pendingStatusUpdate.cancel()
                                }
                            }
                        }
                    }
                }
            }
            5 -> {
                // Code 5 does nothing once the session is granted; otherwise the blocker issue
                // decides which screen opens.
                if (!activity.getSessionState2().isGranted()) {
                    when (BlockerCheck.checkBlocker(
                        activity,
                        activity.quizSource.value as PermissionStatus,
                        activity.isManaging(),
                    ).issue) {
                        // When the accessibility service is disabled or unbound, ParentAuthGate
                        // grants access to this activity's class name before the system
                        // accessibility settings open in a new task.
                        GuardState.ACCESSIBILITY_DISABLED,
                        GuardState.ACCESSIBILITY_UNBOUND,
                        -> {
                            ParentAuthGate.grantAccess(activity.javaClass.name)
                            runCatching {
                                activity.startActivity(
                                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }.onFailure {
                                // If the settings screen cannot be started, the gate is reset and
                                // a message asks the user to enable the service in system
                                // settings.
                                ParentAuthGate.reset()
                                activity.showMessage("请在系统设置中打开无障碍服务，找到自律宝")
                            }
                        }
                        else -> {
                            // Any other issue opens PermissionSetupActivity with a token from
                            // ParentAuthGate under the ticket extra.
                            activity.startActivity(
                                Intent(activity, PermissionSetupActivity::class.java)
                                    .putExtra(
                                        "ticket",
                                        ParentAuthGate.issueToken(),
                                    ),
                            )
                        }
                    }
                }
            }
            // Codes 6 and 7 move the first-run phase from ACCOUNT to SETUP and from INTRO to
            // ACCOUNT; the guide is refreshed only when setFirstRunPhase returns true.
            6 -> {
                if (activity.childSession().setFirstRunPhase(FirstRunPhase.ACCOUNT, FirstRunPhase.SETUP)) {
                    activity.refreshGuide()
                }
            }
            7 -> {
                if (activity.childSession().setFirstRunPhase(FirstRunPhase.INTRO, FirstRunPhase.ACCOUNT)) {
                    activity.refreshGuide()
                }
            }
            // Codes 8 and 12 return provider values from the application, which the cast requires
            // to be a MainApplication.
            8 -> return (activity.applicationContext as MainApplication).repositoryProvider.value
            9 -> activity.runSyncAction(false, null)
            10 -> activity.onProfileClick()
            11 -> return PermissionStatus(activity)
            12 -> return (activity.applicationContext as MainApplication).receiverProvider.value
            // Code 13 decodes avatars/boy.webp and then avatars/girl.webp from assets, closing
            // each stream through use, so the list is in boy, girl order.
            13 -> return listOf("boy", "girl").map { slot ->
                activity.assets.open("avatars/$slot.webp").use { BitmapFactory.decodeStream(it) }
            }
            else -> activity.stopLockTask()
        }
        // Every code that does not return early yields Unit, including the else branch that stops
        // lock task mode for any code outside 0 to 13.
        return Unit
    }
}
