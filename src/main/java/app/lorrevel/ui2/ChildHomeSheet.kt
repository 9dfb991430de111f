package app.lorrevel.ui2

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import app.velbetra.android.lorrevel.ChildHomeActivity
import cn.zilvbaoapp.android.R
import d1.ActionCallable

/**
 * The intro of the first-run guide on the child home. The three-chapter demo fills the root; a
 * panel at the bottom lists one card per chapter (a tap jumps the demo there, ProgressClickListener)
 * and the forward button. The demo selects its chapter's card (ViewStateUpdater 0) and tints the
 * panel's top edge (1); the handle switches the compact height (2). The panel height follows the
 * root height (LayoutSyncListener 0, DispatchTask 12) through AnimatorUpdateHandler.
 */
class ChildHomeSheet(@JvmField val activity: ChildHomeActivity, onForward: () -> Unit) {
    @JvmField val root = FrameLayout(activity)
    @JvmField val sheet = FeatureShowcaseView(activity)
    @JvmField val cards = ArrayList<SelectableTabView>()
    /** The accent above the panel's rounded edge, white below; the demo's tint sets the accent. */
    @JvmField val backdrop = SplitBarDrawable(ActionCallable(2, 0))
    /** Covers the demo until its first frame; the demo's callbacks hide it. */
    @JvmField val windowInsets = View(activity)
    @JvmField val scroller = ScrollView(activity)
    @JvmField var compact = false
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
        sheet.animating = focused
        if (focused) sheet.ticker.start() else sheet.ticker.cancel()
    }

    init {
        // The home below takes no taps while the intro is up.
        root.isClickable = true
        root.addView(sheet, FrameLayout.LayoutParams(-1, -1))
        windowInsets.setBackgroundColor(FeatureShowcaseView.accentColors[0])
        root.addView(windowInsets, FrameLayout.LayoutParams(-1, -1))
        backdrop.fixedHeight = activity.dp(24)
        scroller.background = backdrop
        val panel = LinearLayout(activity)
        panel.orientation = LinearLayout.VERTICAL
        panel.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(16))
        panel.background = activity.roundedBackground(Color.WHITE, 24)
        scroller.addView(panel, FrameLayout.LayoutParams(-1, -2))
        // Height 0 until the first layout; LayoutSyncListener then slides the panel up.
        root.addView(scroller, FrameLayout.LayoutParams(-1, 0, Gravity.BOTTOM))

        val handle = ImageView(activity)
        handle.setImageDrawable(activity.tintedDrawable(R.drawable.qg_ic_chevron, ColorPalette.slate400))
        handle.contentDescription = "收起或展开"
        handle.setOnClickListener { ViewStateUpdater(this, 2).invoke(!compact) }
        panel.addView(handle, LinearLayout.LayoutParams(-1, activity.dp(28)))
        val icons = intArrayOf(R.drawable.qg_ic_sliders, R.drawable.qg_ic_star, R.drawable.qg_ic_message)
        for (i in 0 until 3) {
            val row = LinearLayout(activity)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setOnClickListener(ProgressClickListener(this, i))
            val icon = ImageView(activity)
            icon.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10))
            row.addView(icon, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
            val texts = LinearLayout(activity)
            texts.orientation = LinearLayout.VERTICAL
            row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = activity.dp(12) })
            val label = activity.addBodyText(texts, FeatureShowcaseView.featureTitles[i] as String, 16, ColorPalette.slate900)
            activity.addBodyText(texts, FeatureShowcaseView.featureDescriptions[i] as String, 13, ColorPalette.slate500)
            panel.addView(row, LinearLayout.LayoutParams(-1, -2))
            val card = SelectableTabView(this, FeatureShowcaseView.accentColors[i], icon, label, icons[i])
            card.setSelected(false)
            cards.add(card)
        }
        val forward = activity.addBodyText(panel, "下一步", 16, Color.WHITE)
        forward.gravity = Gravity.CENTER
        forward.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12))
        forward.background = activity.roundedBackground(ColorPalette.indigo600, 16)
        forward.setOnClickListener {
            // Leaving the window stops the demo's ticker (FeatureShowcaseView.onDetachedFromWindow).
            root.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            (root.parent as? ViewGroup)?.removeView(root)
            onForward()
        }

        sheet.setOnChapter(ViewStateUpdater(this, 0))
        sheet.setOnTint(ViewStateUpdater(this, 1))
        root.addOnLayoutChangeListener(LayoutSyncListener(0, this))
        // The first frame; the demo then plays while the home window has focus.
        sheet.advance(0f)
        root.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
    }

    /** Moves the panel to its height for [rootHeight]: at once when [immediate], else over 320 ms. */
    fun animateHeight(rootHeight: Int, immediate: Boolean) {
        if (rootHeight <= 0) return
        val target = (rootHeight * (if (compact) 0.36f else 0.52f)).toInt().coerceAtLeast(activity.dp(180))
        val current = scroller.layoutParams.height.coerceAtLeast(0)
        // The running animator sits in the scroller's tag, so a new height replaces it.
        (scroller.tag as? ValueAnimator)?.cancel()
        if (immediate || current == target) {
            applyOffset(target)
            return
        }
        val animator = ValueAnimator.ofInt(current, target)
        animator.duration = 320L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener(AnimatorUpdateHandler(2, this))
        scroller.tag = animator
        animator.start()
    }

    /** The panel is [height] px tall and the demo keeps its scene above it. */
    fun applyOffset(height: Int) {
        val params = scroller.layoutParams
        params.height = height
        scroller.layoutParams = params
        sheet.setBottomInset(height)
    }
}
