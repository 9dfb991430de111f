package app.lorrevel.ui2

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

/**
 * State of the one logo-and-text message on screen. MessageToast builds and shows a message and
 * stores here how to take it down; StarterSetLoader kind 0 takes it down for the context that
 * showed it. showToast and cancelToast (GateHelpers.kt) run those two on the main thread.
 */
object ToastHelper {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /** Takes down the message on screen: removes its overlay view or cancels its Toast. */
    @JvmField
    var dismissAction: (() -> Any?)? = null

    /** The context that showed the current message, held weakly. */
    @JvmField
    var contextRef: WeakReference<Context>? = null

    /** Posted 3.5 s after each message; it takes the message down. */
    @JvmField
    val dismissRunnable: Runnable = InitRunnable()

    @JvmStatic
    fun dismissCurrent() {
        mainHandler.removeCallbacks(dismissRunnable)
        val action = dismissAction
        dismissAction = null
        contextRef = null
        action?.invoke()
    }

    @JvmStatic
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    /**
     * Adds [view] as a window of [type] at the bottom centre, 56 dp above the edge, without taking
     * focus or touches. Returns the action that removes it, or null when the window cannot be
     * added (no permission or no window token), so the caller can fall back to a Toast.
     */
    fun showOverlay(type: Int, context: Context, view: View): (() -> Unit)? {
        val windowManager = context.getSystemService(WindowManager::class.java) ?: return null
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        params.y = dp(context, 56)
        params.windowAnimations = android.R.style.Animation_Toast
        try {
            windowManager.addView(view, params)
        } catch (e: RuntimeException) {
            return null
        }
        return {
            if (view.isAttachedToWindow) {
                windowManager.removeView(view)
            }
        }
    }
}
