/*
 * Shows, repositions and removes a floating return button that sits over other apps while
 * child-home mode is active, and remembers the accessibility window it occupies. showForPackage
 * decides from the controller's state and the foreground package whether the button should exist.
 * show adds the button either as an accessibility overlay through an attached service or as an
 * application overlay, which needs the draw-over-apps permission. The position is stored as
 * fractions of the usable screen range, and the touch and drag listeners read the context, prefs
 * and window manager back through getters. Every method that mutates state first checks that it
 * runs on the main thread.
 */
package app.lorrevel.ui2

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import app.velbetra.android.MainApplication
import app.velbetra.android.service.MathLockService
import cn.zilvbaoapp.android.R
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class ChildDesktopButton(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Var because attachService swaps in the service's manager, so a view is always added and
     * removed through the manager that matches its window type.
     */
    private var windowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = context.getSharedPreferences("child-return-position", Context.MODE_PRIVATE)
    private var button: Button? = null
    /**
     * While this reference resolves, a click finishes that activity instead of launching the app,
     * and showForPackage treats the parent as being in the foreground.
     */
    var activityRef: WeakReference<Activity>? = null
    private var lockService: AccessibilityService? = null
    /**
     * Records which window type the current button was added with, so show can tell whether an
     * existing button may be kept.
     */
    private var lockServiceMode = false

    // Accessibility window id of the overlay, kept after the view is gone
    private var lastWindowId = -1


    /**
     * Truncates toward zero; for example, 68 dp at density 2.75 gives 187 px.
     */
    private fun Int.dpToPx(): Int {
        return (this * appContext.resources.displayMetrics.density).toInt()
    }

    /**
     * Reads the window id before detaching so that matchesWindow can still recognise the overlay's
     * window after the view is gone.
     */
    fun removeButton() {
        check(Looper.myLooper() == Looper.getMainLooper())
        val current = button
        if (current != null) {
            val info = current.createAccessibilityNodeInfo()
            // The node info is recycled even if reading it throws; a missing node gives -1, and
            // takeIf turns any negative id into null so lastWindowId keeps its old value.
            val windowId = try {
                info?.windowId ?: -1
            } finally {
                info?.recycle()
            }.takeIf { it >= 0 }
            if (windowId != null) {
                lastWindowId = windowId
            }
            // Removal is skipped for a view that was never attached, because the window manager
            // does not hold it.
            if (current.isAttachedToWindow) {
                windowManager.removeViewImmediate(current)
            }
        }
        button = null
    }

    fun clearActivity(activity: Activity) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Compares by identity, so a callback from an older activity cannot clear a newer one.
        if (activityRef?.get() === activity) activityRef = null
    }

    /**
     * Refreshes the remembered id from the live button when there is one; negative ids never
     * match, so the result is false until some button has reported a window.
     */
    fun matchesWindow(windowId: Int): Boolean {
        val current = button
        val info = current?.createAccessibilityNodeInfo()
        val currentWindowId = try {
            info?.windowId ?: -1
        } finally {
            info?.recycle()
        }.takeIf { it >= 0 }
        if (currentWindowId != null) {
            lastWindowId = currentWindowId
        }
        return windowId >= 0 &&
            windowId == lastWindowId
    }

    fun attachService(service: MathLockService?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Any other service, including null, removes the button through the old manager first;
        // null falls back to the application's window manager.
        if (lockService === service) return
        removeButton()
        lockService = service
        windowManager =
            (service ?: appContext).getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun show(useService: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Service mode needs both the request and an attached service; otherwise the application
        // overlay is used, and it requires the overlay permission.
        val serviceMode = useService && lockService != null
        if (!serviceMode && !Settings.canDrawOverlays(appContext)) {
            throw IllegalStateException("儿童桌面按钮权限已失效，请家长恢复悬浮窗授权")
        }
        val current = button
        if (current != null) {
            check(current.isAttachedToWindow) { "儿童桌面按钮尚未显示，请返回桌面重试" }
            // A button in the same mode is kept as it is; a mode change rebuilds it with the other
            // window type.
            if (serviceMode == lockServiceMode) {
                return
            }
            removeButton()
        }
        val size = 68.dpToPx()
        val height = 42.dpToPx()
        val metrics = appContext.resources.displayMetrics
        val maxX = (metrics.widthPixels - size).coerceAtLeast(0)
        // A 24 dp bottom margin applies, and both ranges are clamped at zero for screens smaller
        // than the button.
        val maxY = (metrics.heightPixels - height - 24.dpToPx()).coerceAtLeast(0)
        val type = if (serviceMode) WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        // Not-focusable plus not-touch-modal lets touches outside the button reach the app below.
        val params = WindowManager.LayoutParams(size, height, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START
            // The defaults put the button at the right edge and 60% down; for example, with maxX
            // 893 a stored 0.5 gives x 446.
            x = (prefs.getFloat("x", 1f).coerceIn(0f, 1f) * maxX).toInt()
            y = (prefs.getFloat("y", 0.6f).coerceIn(0f, 1f) * maxY).toInt()
            title = "星途儿童桌面返回按钮"
        }
        val view = Button(appContext).apply {
            text = "返回"
            contentDescription = "返回应用页，长按可拖动"
            textSize = 13f
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            stateListAnimator = null
            setTextColor(Color.WHITE)
            minimumWidth = 0
            minimumHeight = 0
            setPadding(4.dpToPx(), 0, 4.dpToPx(), 0)
            elevation = 8.dpToPx().toFloat()
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.rgb(37, 99, 235), Color.rgb(79, 70, 229)),
            ).apply {
                cornerRadius = 24.dpToPx().toFloat()
                setStroke(2.dpToPx(), Color.argb(200, 255, 255, 255))
            }
            // mutate keeps the tint off other users of the drawable; if the icon is absent, the
            // button shows only its text.
            val returnIcon = context
                .getDrawable(R.drawable.qg_ic_home)
                ?.mutate()
                ?.apply { setTint(Color.WHITE) }
            if (returnIcon != null) {
                returnIcon.setBounds(0, 0, 14.dpToPx(), 14.dpToPx())
                setCompoundDrawablesRelative(returnIcon, null, null, null)
                compoundDrawablePadding = 2.dpToPx()
            }
            setOnClickListener {
                val parentActivity = activityRef?.get()
                if (parentActivity != null && !parentActivity.isFinishing) {
                    parentActivity.finish()
                } else {
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    if (launchIntent != null) {
                        // The context is the application context rather than an activity, so the
                        // launch needs a new task.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(launchIntent)
                    }
                }
            }
            // These mutable holders carry touch state across events and are shared by the
            // long-press runnable and the drag listener.
            val startRawX = Ref.FloatRef()
            val startRawY = Ref.FloatRef()
            val startX = Ref.IntRef()
            val startY = Ref.IntRef()
            val movedBeyondSlop = Ref.BooleanRef()
            val secondFinger = Ref.BooleanRef()
            val dragging = Ref.BooleanRef()
            val touchSlop = ViewConfiguration.get(appContext).scaledTouchSlop
            val longPress = HapticFeedbackRunnable(movedBeyondSlop, secondFinger, this, dragging)
            setOnTouchListener(DragTouchListener(startRawX, startRawY, startX, params, startY, movedBeyondSlop, secondFinger, dragging, longPress, touchSlop, maxX, maxY, this@ChildDesktopButton))
        }
        try {
            windowManager.addView(view, params)
        } catch (error: RuntimeException) {
            throw IllegalStateException("无法显示儿童桌面按钮，未进入应用", error)
        }
        // The button and its mode are set only after addView succeeds, so a failed add leaves no
        // button recorded.
        button = view
        lockServiceMode = serviceMode
    }

    fun showForPackage(packageName: String?) {
        val application = appContext.applicationContext as MainApplication
        val controller = application.repositoryProvider.value
        // The button appears only if all four controller conditions hold, no parent activity is
        // held, and the foreground package is known and is not this app; in every other case it is
        // removed.
        val active = controller.isGranted() && controller.isChildHomeActive() && controller.statusMessage.isEmpty() && controller.isLockEnforced()
        if (active) {
            val parentOnForeground = activityRef?.get() != null
            val ownPackage = appContext.packageName
            if (!parentOnForeground && packageName != null && packageName != ownPackage) {
                // Essential packages get the accessibility overlay when a service is attached.
                show(controller.isEssentialPackage(packageName))
                return
            }
        }
        removeButton()
    }

    // Read by the Java click and drag listeners (ClickDispatcher kind 7, DragTouchListener).
    fun getAppContext(): Context = appContext
    fun getPrefs(): android.content.SharedPreferences = prefs
    fun getWindowManager(): WindowManager = windowManager

    /** The quiz card of the attached accessibility service, which it shows over other apps. */
    val quizCard: LorreVelOverlay? get() = (lockService as? MathLockService)?.overlayWindow
}
