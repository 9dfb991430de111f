/*
 * Shows a fullscreen, zoomable picture by adding a view layer on top of a host FrameLayout, and
 * removes it again through dismiss(). show() builds the layer and records the covered view's
 * accessibility setting and two bar flags. It then stores a RemoveOverlayAction that undoes every
 * change it made. dismiss() clears that stored action before running it, so at most one preview
 * exists and a second dismiss returns false. When the given bitmap was downsampled, a coroutine
 * decodes the full-size one off the main thread and hands it to the same ImageZoomController; the
 * remove action cancels that job.
 */
package app.lorrevel.ui2

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-place (non modal) fullscreen image preview. It covers the host layout
 * instead of opening a Dialog and hides the covered content from
 * accessibility while it is shown.
 */
class ImagePreviewOverlay {
    /**
     * Non-null exactly while a preview is shown; it holds the undo step for that preview.
     */
    private var overlay: Runnable? = null

    /**
     * Returns true only if a preview was open; because the field is cleared before the action
     * runs, a re-entrant call during removal returns false instead of undoing twice.
     */
    fun dismiss(): Boolean {
        val active = overlay ?: return false
        overlay = null
        active.run()
        return true
    }

    fun show(
        host: FrameLayout,
        quizContent: View,
        picture: DownsampledBitmap,
        activityWindow: Window?,
    ) {
        // Ignored while a preview is already open or the host has no window, so layers never
        // stack.
        if (overlay != null || !host.isAttachedToWindow) return
        val context = host.context
        val root = FrameLayout(context)
        val blankBackground = Color.rgb(14, 20, 31)
        root.setBackgroundColor(blankBackground)
        // Clickable and focusable in touch mode so the layer consumes touches and can take focus,
        // keeping taps off the covered content.
        root.isClickable = true
        root.isFocusableInTouchMode = true
        root.elevation = 32.dpToPx(context).toFloat()
        ViewCompat.setAccessibilityPaneTitle(root, context.getString(R.string.lorrevel_image_preview))
        ViewCompat.setOnApplyWindowInsetsListener(root, d0.c_2(4))
        val previewImage = ImageView(context)
        // With MATRIX the image is drawn only through the view's image matrix, not a fitted scale.
        previewImage.scaleType = ImageView.ScaleType.MATRIX
        previewImage.contentDescription = context.getString(R.string.lorrevel_image_preview)
        val zoom = ImageZoomController(previewImage)
        zoom.showBitmap(picture.bitmap)
        root.addView(previewImage, FrameLayout.LayoutParams(-1, -1))
        val dismissButton = ImageView(context)
        dismissButton.setImageResource(R.drawable.qg_ic_close)
        dismissButton.setColorFilter(Color.WHITE)
        // 12dp padding on every side of the 48dp button leaves a 24dp area for the icon.
        val closePadding = 12.dpToPx(context)
        dismissButton.setPadding(closePadding, closePadding, closePadding, closePadding)
        dismissButton.background =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(39, 49, 66))
            }
        dismissButton.contentDescription =
            context.getString(R.string.lorrevel_image_preview_close)
        dismissButton.isFocusable = true
        dismissButton.setOnClickListener { dismiss() }
        root.addView(
            dismissButton,
            FrameLayout.LayoutParams(48.dpToPx(context), 48.dpToPx(context), Gravity.TOP or Gravity.END).also {
                it.topMargin = 12.dpToPx(context)
                it.marginEnd = 12.dpToPx(context)
            },
        )
        val keyBarrier =
            KeyEventFilter(0, this)
        // The same listener goes on the layer and the close button, since whichever view holds
        // focus receives the key events.
        root.setOnKeyListener(keyBarrier)
        dismissButton.setOnKeyListener(keyBarrier)

        // Without a window there is no controller, and every safe call on it below is skipped.
        val insetsController = activityWindow?.let { WindowInsetsControllerCompat(it, host) }
        val lightStatusBars = insetsController?.isAppearanceLightStatusBars == true
        val lightNavigationBars = insetsController?.isAppearanceLightNavigationBars == true
        val restoreImportance = quizContent.importantForAccessibility

        // Declared before the action so its lambda captures the variable; the job is assigned
        // later, and cancel sees whatever job was started.
        var previewJob: Job? = null
        // Undoes everything show() changed on the host, the covered content and the bars.
        val active =
            Runnable {
                // Cancelling first keeps a pending full-size decode from swapping a bitmap into a
                // removed view.
                previewJob?.cancel()
                host.removeView(root)
                quizContent.importantForAccessibility = restoreImportance
                insetsController?.isAppearanceLightStatusBars = lightStatusBars
                insetsController?.isAppearanceLightNavigationBars = lightNavigationBars
                // Focus goes back to the covered content once the layer that held it is gone.
                quizContent.requestFocus()
            }
        overlay = active
        // Hides the covered view and all its descendants from accessibility services while the
        // preview is up.
        quizContent.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS,
        )
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
        // Focus moves into the layer so key events reach keyBarrier.
        root.requestFocus()
        ViewCompat.requestApplyInsets(root)
        insetsController?.isAppearanceLightStatusBars = false
        insetsController?.isAppearanceLightNavigationBars = false
        // Closes any keyboard open for the host's window so it does not sit over the preview.
        context.getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(host.windowToken, 0)

        // The first bitmap is downsampled; swap in the full-size one once it is decoded.
        if (picture.sampleSize > 1) {
            previewJob =
                CoroutineScope(Dispatchers.Main.immediate).launch {
                    try {
                        val large = withContext(Dispatchers.Default) { android.graphics.BitmapFactory.decodeFile(picture.path) }
                        // By the time decoding ends the preview may be dismissed or the bitmap
                        // recycled; either case skips the swap.
                        if (root.isAttachedToWindow && !large.isRecycled) {
                            zoom.showBitmap(large)
                        }
                    } catch (error: CancellationException) {
                        // Rethrowing lets the job end as cancelled; any other decode failure is
                        // dropped and the downsampled image stays.
                        throw error
                    } catch (_: Throwable) {
                    }
                }
        }
    }

    /**
     * Truncates toward zero: at density 2.625, 12dp gives 31.5, so 31px.
     */
    private fun Int.dpToPx(context: Context): Int =
        (this * context.resources.displayMetrics.density).toInt()
}
