/*
 * Packs many small deferred actions of a child quiz-lock app into one callable object. Each
 * DeferredAction is built with a bound receiver and an actionType, and invoke() casts the receiver
 * to the class that case expects and runs one step on it. Case 0 works out the foreground package
 * for the accessibility service, and case 4 builds and attaches the full-screen quiz overlay
 * window. Cases 12 to 25 drive the child home and bank screens, and the rest read a flag or close
 * a dialog, toast or activity. The private extensions below only give the cases readable names,
 * each forwarding to one member of its receiver.
 */
package monitor

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.lifecycle.o0_2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppLaunchCheckActivity
import app.velbetra.android.lorrevel.AppSelectionActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.FeedbackActivity
import app.velbetra.android.lorrevel.LocalBankActivity
import app.velbetra.android.lorrevel.ParentRulesActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import app.velbetra.android.service.MathLockService

import cn.zilvbaoapp.android.R

import app.lorrevel.ui2.ActionRunner
import app.lorrevel.ui2.BankToggleListener
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.CheckedChangeHandler
import app.lorrevel.ui2.ChildHomeAction
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.ChildDesktopButton
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.LearningDay
import java.time.LocalDate
import app.lorrevel.ui2.KeyEventFilter
import app.lorrevel.ui2.LocalBankCondition
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.MappingFunction
import core.MonitorHooks
import app.lorrevel.ui2.LorreVelOverlay
import app.lorrevel.ui2.ResultAndInsetCallback
import app.lorrevel.ui2.ServiceRegistry
import app.lorrevel.ui2.LorreVel as SessionHolder
import app.lorrevel.ui2.LorreVel as UsageTracker
import app.lorrevel.ui2.WebResultFinisher
import app.lorrevel.ui2.neitherEnabled as settingsUnlocked
import core.usageSync

import androidx.core.view.ViewCompat

import d1.c_2

import kotlin.jvm.internal.FunctionReferenceImpl as f_2
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.GateActivityBase.Companion.addSwitch
import app.quiz.tasks.QuizTaskLambda as QuizCalendarView


/**
 * Callable reference dispatched by [actionType]; each case runs one action
 * against the bound receiver.
 */
class DeferredAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extra: Int,
    val actionType: Int
) : f_2(arity, receiver, owner, name, signature, flags), () -> Any? {
    /**
     * The receiver passed through the FunctionReferenceImpl constructor. Every case casts it, so
     * the actionType chosen at construction must match the receiver's class, or the cast throws
     * ClassCastException.
     */
    private val b: Any? get() = receiver

    /**
     * Reading cases return a package name, a Boolean or a date. The rest return Unit or whatever
     * the forwarded call returns, and cases 4 and 21 return Unit explicitly.
     */
    override fun invoke(): Any? {
        return when (actionType) {
            0 -> {
                val b1 = b as MathLockService
                // When there is no active root node, the code skips straight to the window-list
                // fallback below.
                val rootInActiveWindow = b1.rootInActiveWindow
                if (rootInActiveWindow != null) {
                    val windowId = rootInActiveWindow.windowId
                    val packageName = rootInActiveWindow.packageName
                    // The active window counts as foreground only if it is not ignored and none of
                    // the app's three window holders (prompt overlay, quiz overlay, child-desktop
                    // button) owns its id. This keeps the lock from reporting its own overlays as
                    // the user's app.
                    val targetPackage = packageName?.toString()
                    // 检查是否应该跳过处理
                    if (!b1.isIgnoredWindow(windowId, targetPackage) &&
                        !b1.promptWindow().owns(rootInActiveWindow.windowId) &&
                        !b1.gateOverlay().owns(rootInActiveWindow.windowId) &&
                        !(b1.applicationContext as MainApplication)
                            .windowRegistry.owns(rootInActiveWindow.windowId)
                    ) {
                        // Reached only when the active root passes all four checks. The package is
                        // read again from the node rather than from targetPackage.
                        return rootInActiveWindow.packageName?.toString()
                    }
                }
                // 回退到处于活动或焦点状态的应用窗口
                val windows = b1.windows
                // The first window in list order that has type 1 and is active or focused is
                // taken. If none qualifies, the result is null.
                var fallbackWindow: AccessibilityWindowInfo? = null
                for (info in windows) {
                    if (info.type == 1 && (info.isActive || info.isFocused)) {
                        fallbackWindow = info
                        break
                    }
                }
                if (fallbackWindow != null) {
                    // The fallback window's root can itself be null, which also gives a null
                    // result.
                    fallbackWindow.root?.packageName?.toString()
                } else null
            }

            // Cases 2 and 3 forward straight to the overlay and return what hide() or refresh()
            // returns.
            2 -> {
                (b as LorreVelOverlay).hide()
            }

            3 -> {
                (b as LorreVelOverlay).refresh()
            }

            // Case 4 shows the quiz overlay. It returns Unit on any failed precondition and hides
            // the overlay when the lock no longer calls for a quiz. Otherwise it builds the views
            // and adds them as a window, but only while none is attached.
            4 -> {
                val b1 = b as LorreVelOverlay
                // Must run on the main thread, because the overlay's view fields are read and
                // written here without synchronization. Off the main looper, check() throws
                // IllegalStateException.
                check(Looper.myLooper() == Looper.getMainLooper())

                // 前置条件检查
                if (!(b1.pendingShow && b1.canShow())) return Unit
                // No overlay while ringing or in a call. Modes RINGTONE, IN_CALL and 3 return
                // early and leave pendingShow set, so a later run can try again.
                val mode = b1.audioManager.mode
                if (mode == AudioManager.MODE_RINGTONE ||
                    mode == AudioManager.MODE_IN_CALL ||
                    mode == 3
                ) return Unit

                // hasQuiz is the app's child-mode controller, not a flag; its enabled, isActive
                // and hasQuota reads drive the next two checks.
                val hasQuiz = (b1.context.applicationContext as MainApplication)
                    .childModeController
                // With control switched off this returns without hiding. The checks below, by
                // contrast, hide an overlay that is already on screen.
                if (!hasQuiz.enabled) return Unit
                // Any one of these causes hides the overlay and stops: not fully locked, a
                // non-empty status message, the gate disabled, or no pending question.
                if (!hasQuiz.isActive() ||
                    !hasQuiz.hasQuota() ||
                    !b1.settings.isEnabled() ||
                    b1.settings.getPendingQuestion() == null
                ) {
                    b1.hide()
                    return Unit
                }

                // 获取门禁状态
                val gateState = runCatching { LorreVelHelper.sharedInstance.buildStatus(b1.service) }.getOrNull()
                    ?: return Unit

                // If building the status threw, runCatching already turned that into an early Unit
                // return. A reason other than QUIZ means the quiz gate no longer applies, so the
                // overlay is hidden and the refresh hook runs if one is set.
                if (gateState.reason != BlockReason.QUIZ) {
                    b1.hide()
                    MonitorHooks.refreshAction?.invoke()
                    return Unit
                }

                // The status is built a second time below, outside runCatching, so an exception
                // there reaches the caller.
                check(Looper.myLooper() == Looper.getMainLooper())
                // Requiring contentView to be null keeps a second window from being added while
                // one is already attached.
                if (b1.canShow() && b1.contentView == null) {
                    val gs = LorreVelHelper.sharedInstance.buildStatus(b1.service)
                    if (gs.reason == BlockReason.QUIZ &&
                        b1.settings.getPendingQuestion() != null
                    ) {
                        // 构建 LinearLayout
                        val linearLayout = LinearLayout(b1.context)
                        linearLayout.orientation = LinearLayout.VERTICAL
                        linearLayout.setBackgroundColor(Color.rgb(243, 247, 255))
                        // Focusable in touch mode, so that after requestFocus() below the key
                        // listener receives key events.
                        linearLayout.isFocusableInTouchMode = true
                        linearLayout.setOnKeyListener(KeyEventFilter(1, b1))
                        val keyCallback = ResultAndInsetCallback(3, b1)
                        ViewCompat.setOnApplyWindowInsetsListener(linearLayout, keyCallback)

                        // 构建外层 FrameLayout
                        val frameLayout = FrameLayout(b1.context)
                        // The FrameLayout is the window root, and the LinearLayout fills it with
                        // MATCH_PARENT in both directions.
                        frameLayout.addView(
                            linearLayout,
                            FrameLayout.LayoutParams(-1, -1)
                        )

                        // 设置 LayoutParams
                        val wmParams = WindowManager.LayoutParams(
                            -1,
                            -1,
                            2032,
                            8448,
                            -1
                        )
                        wmParams.softInputMode = 16
                        if (Build.VERSION.SDK_INT >= 30) {
                            // On API 30 and above, fitInsetsTypes 0 stops the window from being
                            // shrunk for system bars. Insets are then left to the listener set on
                            // linearLayout.
                            wmParams.fitInsetsTypes = 0
                        }
                        if (Build.VERSION.SDK_INT >= 28) {
                            // On API 28 and above, the window may extend into short-edge display
                            // cutouts, so the overlay covers the whole screen.
                            wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        }
                        wmParams.title = "示例应用答题遮罩"

                        // 尚无答题会话时开始新会话
                        val generation = gs.usage
                        val controller = b1.settings
                        // Holding the settings' monitor serializes this with other blocks that
                        // synchronize on the same object, such as case 17. The usage refresh and
                        // the state update run only when the quiz overlay is not paused, and the
                        // update captures gs.usage as generation.
                        synchronized(controller) {
                            if (!controller.isQuizOverlayPaused()) {
                                controller.refreshUsage(true)
                                controller.updateState(
                                    app.quiz.tasks.QuizTaskLambda(
                                        21,
                                        controller,
                                        generation
                                    )
                                )
                            }
                        }

                        // Everything acquired from here on is released in the catch if any step
                        // throws. A failed show therefore leaves no half-attached window and no
                        // held audio focus.
                        try {
                            // 添加视图到 WindowManager
                            b1.windowManager.addView(frameLayout, wmParams)
                            b1.rootView = frameLayout
                            b1.contentView = linearLayout
                            // These fields are set only after addView succeeds. Clearing
                            // pendingShow stops later runs from showing again until something sets
                            // it.
                            b1.pendingShow = false

                            // 获取音频焦点
                            if (!b1.hasAudioFocus) {
                                // Focus is requested only if not already held, and a result of 1
                                // (request granted) marks it as held.
                                val audioFocusResult: Int =
                                    b1.audioManager.requestAudioFocus(b1.focusRequest)
                                b1.hasAudioFocus = audioFocusResult == 1
                            }
                            if (!b1.hasAudioFocus) {
                                o0_2.m()
                            }

                            // The question uses the round choice of the second status gs, not of
                            // gateState.
                            b1.showQuestion(gs.roundChoice)

                            // 请求 Key View 焦点
                            linearLayout.requestFocus()

                            // pendingTask is queued on the overlay's handler only after the window
                            // is attached and focus is requested.
                            b1.handler.post(b1.pendingTask)

                            val sync = usageSync(b1.service)
                            sync.sendSnapshot(ActionRunner(4, sync))
                        } catch (e: Exception) {
                            // 窗口添加失败，回滚资源
                            if (b1.rootView === frameLayout || frameLayout.isAttachedToWindow) {
                                // Removal is attempted only when the frame may be attached. Errors
                                // from it are swallowed, so the rest of the rollback still runs.
                                runCatching {
                                    b1.windowManager.removeViewImmediate(frameLayout)
                                }
                            }
                            b1.contentView = null
                            b1.rootView = null
                            // pendingShow is not restored here: it stays true if addView itself
                            // threw, and false if a later step threw.
                            if (b1.hasAudioFocus) {
                                b1.audioManager.abandonAudioFocusRequest(b1.focusRequest)
                            }
                            b1.hasAudioFocus = false
                            b1.lockChecker.restoreMedia()
                            // The media-key bookkeeping is reset alongside restoreMedia(), so the
                            // next attempt starts from zero.
                            b1.nextMediaKeyTime = 0L
                            b1.mediaKeySent = false
                            b1.settings.clearOverlayPauseIfSet()
                            o0_2.d()
                        }
                    }
                }
                Unit
            }

            7 -> {
                (b as Dialog).dismiss()
            }

            8 -> {
                val b1 = b as AppLaunchCheckActivity
                b1.finish()
            }

            11 -> {
                (b as SessionHolder).current() != null
            }

            // Case 12 scrolls the child's quest map once. That happens on the first call where
            // today's band is laid out (bottom below top) and the scroll view has a height; the
            // map is redrawn on every call.
            12 -> {
                val b1 = b as ChildHomeActivity
                if (!b1.initialScrollDone) {
                    val questMap = b1.questMap
                    val todayBottom = questMap.todayBottom
                    val questMap2 = b1.questMap
                    if (todayBottom > questMap2.todayTop) {
                        val mapScroll = b1.mapScroll
                        if (mapScroll.height > 0) {
                            // This is set before scrolling, so later calls skip the block even if
                            // the layout changes again.
                            b1.initialScrollDone = true
                            val nodes = b1.dayEntries
                            // If today has any levels, the saved last position is dropped and the
                            // view scrolls to today instead.
                            val hasLocked = nodes.any {
                                it.date == b1.today && it.items.isNotEmpty()
                            }
                            val questMap3 = b1.questMap
                            var targetY: Number? = questMap3.previousLastY
                            if (hasLocked) targetY = null
                            // Example: previousLastY 900, map top 100 and scroll height 600 give
                            // 900 + 100 − 200 = 800. A negative result is clamped to 0.
                            val targetY2 = if (targetY != null) {
                                val y = targetY.toInt()
                                val questMap4 = b1.questMap
                                val scrollY = y + questMap4.top
                                val mapScroll2 = b1.mapScroll
                                (scrollY - (mapScroll2.height / 3)).coerceAtLeast(0)
                            } else {
                                b1.todayScrollY()
                            }
                            val mapScroll3 = b1.mapScroll
                            mapScroll3.scrollTo(0, targetY2)
                        }
                    }
                }
                // Runs on every call, whether or not the scroll happened.
                b1.refreshMap()
            }

            13 -> {
                // Cases 13 and 16 both open the parent gate.
                ChildHomeActivity.openParentGate(b as ChildHomeActivity)
            }

            15 -> {
                val b1 = b as ChildHomeActivity
                // QuizHomeActivity opens only when settingsUnlocked accepts the controller's
                // pending state together with the gate flag. Otherwise the child is asked to
                // switch control off first.
                if (settingsUnlocked(b1.lockController().state(), b1.settings().isGateEnabled())) {
                    b1.startActivity(Intent(b1, QuizHomeActivity::class.java))
                } else {
                    b1.showMessage("请先关闭管控，再打开设置")
                }
            }

            16 -> {
                ChildHomeActivity.openParentGate(b as ChildHomeActivity)
            }

            17 -> {
                val b1 = b as ChildHomeActivity
                run {
                    val quizState = b1.settings()
                    // The settings are edited under their own monitor, as case 4 does, and then
                    // the screen reloads from the new state.
                    synchronized(quizState) {
                        quizState.edit(MappingFunction(14))
                    }
                }
                b1.reload()
            }

            18 -> {
                (b as ChildHomeActivity).finish()
            }

            // A plain Boolean read of whether the activity's window has focus right now.
            20 -> {
                (b as Activity).hasWindowFocus()
            }

            21 -> {
                val b1 = b as FeedbackActivity
                // While feedback is being submitted, the close request is ignored and the activity
                // stays open.
                if (!b1.submitting) b1.finish()
                Unit
            }

            22 -> {
                (b as LorreVel).getCurrentDate()
            }

            23 -> {
                (b as Toast).cancel()
            }

            // Case 24 handles leaving the bank screen. With no WebView it finishes at once.
            // Otherwise the page is asked to close its open panel, trying hint, study, catalog and
            // mistakes in order and stopping at the first that returns true, or else to report a
            // save in progress. WebResultFinisher receives the resulting string.
            24 -> {
                val b1 = b as LocalBankActivity
                val webView = b1.webView
                if (webView == null) {
                    b1.finish()
                } else {
                    webView.evaluateJavascript(
                        "window.lorrevelCloseBankHint?.() === true || " +
                                "window.lorrevelCloseStudy?.() === true || " +
                                "window.lorrevelCloseCatalog?.() === true || " +
                                "window.lorrevelCloseMistakes?.() === true || " +
                                "(typeof bankSaving !== 'undefined' && bankSaving)",
                        WebResultFinisher(b1) as android.webkit.ValueCallback<String>
                    )
                }
            }

            // Case 25 opens the bank settings dialog only when no load job is active and the local
            // server is running. Otherwise it returns Unit and nothing is shown.
            25 -> {
                val b1 = b as LocalBankActivity
                if (!b1.isBusy() && b1.isReady()) {
                    val linearLayout = LinearLayout(b1)
                    linearLayout.orientation = LinearLayout.VERTICAL
                    linearLayout.setPadding(
                        b1.dp(24),
                        b1.dp(8),
                        b1.dp(24),
                        b1.dp(12)
                    )
                    val linearLayout2 = LinearLayout(b1)
                    linearLayout2.orientation = LinearLayout.VERTICAL
                    // The re-answer group is visible (0) only while auto review of mistakes is on,
                    // and hidden (8) otherwise. e2 is built from this group and becomes the second
                    // switch's listener target.
                    linearLayout2.visibility =
                        if (b1.settings().bankAutoReviewEnabled()) 0 else 8

                    // sa, a LocalBankCondition of kind 0, supplies the first switch's initial
                    // state. g is a DispatchFunction of kind 15 bound to
                    // setChildBankEditingAllowed, and BankToggleListener gets both along with the
                    // error text.
                    val sa = LocalBankCondition(b1, 0)
                    val g = DispatchFunction(
                        1, b1.settings(), UsageTracker::class.java,
                        "setChildBankEditingAllowed",
                        "setChildBankEditingAllowed\$LorreVel_app_release(Z)V",
                        0, 0, 15
                    )
                    val w1 = addSwitch(
                        b1, linearLayout,
                        "允许孩子编辑题库",
                        sa() as Boolean
                    )
                    w1.setOnCheckedChangeListener(
                        BankToggleListener(
                            sa, b1,
                            "无法保存本机编辑设置，请重试",
                            w1, g
                        )
                    )

                    // h is another DeferredAction, of kind 27, bound to the settings. Calling it
                    // reads bankAutoReviewEnabled, which sets the second switch's initial state.
                    val h = DeferredAction(
                        0, b1.settings(), UsageTracker::class.java,
                        "bankAutoReviewEnabled",
                        "bankAutoReviewEnabled\$LorreVel_app_release()Z",
                        0, 0, 27
                    )
                    val e2 = QuizCalendarView(
                        9, b1, linearLayout2
                    )
                    val w12 = addSwitch(
                        b1, linearLayout,
                        "允许错题再答",
                        h() as Boolean
                    )
                    w12.setOnCheckedChangeListener(
                        BankToggleListener(
                            h, b1,
                            "无法保存错题设置，请重试",
                            w12, e2
                        )
                    )

                    c_2.g(
                        -1, -2,
                        linearLayout, linearLayout2
                    )

                    b1.addLabel(
                        linearLayout2, "可再答次数", 13,
                        LabelStyle.DEFAULT
                    )
                    val radioGroup = RadioGroup(b1)
                    radioGroup.orientation = LinearLayout.HORIZONTAL
                    linearLayout2.addView(
                        radioGroup,
                        LinearLayout.LayoutParams(-1, -2)
                    )
                    // Builds three equal-width buttons for counts 1 to 3 and returns their
                    // generated ids in order, so index n − 1 holds the button for count n.
                    val radioIds2 = (1..3).map { n ->
                        val rb = RadioButton(b1)
                        rb.id = View.generateViewId()
                        rb.text = b1.getString(
                            R.string.lorrevel_reanswer_count, n
                        )
                        radioGroup.addView(
                            rb,
                            RadioGroup.LayoutParams(
                                0, -2, 1.0f
                            )
                        )
                        rb.id
                    }
                    // The stored limit must lie in 1..3. A limit of 2 checks radioIds2[1], the
                    // middle button, while any other value makes the index throw.
                    val selectedIdx = b1.settings().reanswerCount() - 1
                    radioGroup.check(radioIds2[selectedIdx])
                    // CheckedChangeHandler of kind 0 receives the same id list, in the same order
                    // as the buttons.
                    radioGroup.setOnCheckedChangeListener(
                        CheckedChangeHandler(
                            0, radioIds2, b1
                        )
                    )
                    b1.styleChoices(radioGroup)

                    // The positive button has no listener of its own. Changes are handled as they
                    // happen by the listeners set on the switches and the radio group above.
                    val confirmDialog = AlertDialog.Builder(b1)
                        .setTitle("题库设置")
                        .setView(linearLayout)
                        .setPositiveButton("完成", null)
                        .show()
                    // Styling runs after show(), once the dialog's buttons exist.
                    b1.styleDialog(confirmDialog)
                }
                Unit
            }

            26 -> {
                (b as UsageTracker).lockEnabled()
            }

            27 -> {
                (b as UsageTracker).bankAutoReviewEnabled()
            }

            else -> {
                (b as PermissionSetupActivity).recheckPermissions()
            }
        }
    }
}

/*
 * The names the cases above use, handed on to the members that do the work.
 */

/** Input-method windows, which never count as the foreground app. */
private fun MathLockService.isIgnoredWindow(windowId: Int, pkg: String?): Boolean = hasWindowOf(windowId, pkg)

/** The app's own windows: the prompt overlay, the quiz overlay and the child-desktop button. */
private fun MathLockService.promptWindow(): OverlayController = overlayController

/**
 * Each owns() helper asks one window holder whether windowId is its current window, and case 0
 * treats any match as the app's own window.
 */
private fun OverlayController.owns(windowId: Int): Boolean = isCurrentWindow(windowId)

private fun MathLockService.gateOverlay(): LorreVelOverlay = overlayWindow

private fun LorreVelOverlay.owns(windowId: Int): Boolean = matchesWindow(windowId)

private val MainApplication.windowRegistry: ChildDesktopButton get() = getRepository()

private fun ChildDesktopButton.owns(windowId: Int): Boolean = matchesWindow(windowId)

/** The gate store of a screen: the LorreVel every GateActivityBase holds as session. */
private fun GateActivityBase.settings(): LorreVel = session

/** The child-mode controller, whose pending state decides whether the parent settings may open. */
private fun ChildHomeActivity.lockController(): ChildModeController = getSessionState2()

private fun ChildModeController.state(): Boolean = hasPendingState()

private fun ChildHomeActivity.reload() = reloadState()

/** Today's row of the map, near the top third of the scroll view. */
private fun ChildHomeActivity.todayScrollY(): Int = getScrollTargetY()

/** The day the map shows as today. */
private val ChildHomeActivity.today: LocalDate? get() = questMap.focusX

private val LearningDay.date: LocalDate get() = day

private val LearningDay.items: List<*> get() = levels

private fun LorreVel.isGateEnabled(): Boolean = isEnabled()

private fun LorreVel.edit(update: (Any?) -> Any?) = updateState(update)

/**
 * Kind 11: the child bank editing grant (non-null while the parent allows the child to edit the
 * bank), the state of the "允许孩子编辑题库" switch that kind 15 of DispatchFunction sets.
 */
private fun LorreVel.current(): Long? = getChildBankAccessRevision()

private fun LorreVel.bankAutoReviewEnabled(): Boolean = isAutoReviewMistakes()

/*
 * Kind 4 (the quiz card shown again after unlock) reads the app's child-mode controller: it does
 * nothing while control is off, and hides the card unless the lock is in force and the controller
 * holds no failure.
 */
private val MainApplication.childModeController: ChildModeController get() = repositoryProvider.value

private val ChildModeController.enabled: Boolean get() = isGranted()

private fun ChildModeController.isActive(): Boolean = isFullyLocked()

/**
 * An empty status message counts as quota left. Any message makes case 4 hide the overlay.
 */
private fun ChildModeController.hasQuota(): Boolean = statusMessage.isEmpty()

/** Kind 12 redraws the map (its connectors) after the scroll step. */
private fun ChildHomeActivity.refreshMap() = questMap.invalidate()

/** Kind 26: the gate (control of the managed apps) is switched on. */
private fun LorreVel.lockEnabled(): Boolean = isEnabled()

/**
 * Case 25 uses this to pick the checked button, so it must stay within 1..3.
 */
private fun LorreVel.reanswerCount(): Int = getReanswerLimit()

/**
 * The text color passed to addLabel for the 可再答次数 label in case 25.
 */
private object LabelStyle {
    val DEFAULT = ColorPalette.labelColor
}

private fun GateActivityBase.addLabel(parent: LinearLayout, text: String, sizeSp: Int, textColor: Int) =
    addBodyText(parent, text, sizeSp, textColor)

private fun GateActivityBase.styleChoices(group: RadioGroup) = styleRadioGroup(group)

private fun GateActivityBase.styleDialog(dialog: AlertDialog) = styleDialogButtons(dialog)

/** Kind 25 (the bank settings dialog) waits while a load of the editor is running. */
private fun LocalBankActivity.isBusy(): Boolean = job?.isActive == true

/** The editor is up: its local server is running. */
private fun LocalBankActivity.isReady(): Boolean = server != null
