package app.lorrevel.ui2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.channels.Channel

/**
 * The scratchpad shown over the quiz card (QuizActivity and the LorreVelOverlay). The untyped
 * slots are shared with the process-wide drawing store ([instance], kind 4), which keeps the
 * scratch bitmap in [state] and sends a copy of it on [client] after each finished stroke.
 * For the scratchpad itself [state] is the picture preview, [client] the action that removes the
 * open pad and [config] the back action of an open option menu.
 */
class ScratchpadHost() {
    @JvmField var client: Any? = null
    @JvmField var state: Any? = ImagePreviewOverlay()
    @JvmField var config: Any? = null

    constructor(context: Context, kind: Int) : this() {
        if (kind == 4) {
            client = Channel<Bitmap?>(Channel.CONFLATED)
            state = null
        }
    }

    /** The process-wide drawing store (kind 4), as LorreVelHelper.getSessionCache builds it. */
    constructor(context: Context) : this(context, 4)

    /** Returns whether a pad was open. The covered card gets its accessibility and focus back. */
    fun hideScratchpad(): Boolean {
        (state as? ImagePreviewOverlay)?.dismiss()
        (config as? BackAction)?.perform()
        config = null
        val close = client as? RemoveOverlayAction ?: return false
        close.invoke()
        closed?.invoke()
        closed = null
        return true
    }

    private var closed: (() -> Unit)? = null

    /**
     * Covers [layout] with the pad: a folded copy of the question [q] on top, the drawing surface
     * and the tool row. [anchor] is the card, hidden from accessibility while the pad is open, and
     * [button] gets the focus back when it closes; [onClosed] runs after that.
     */
    fun showScratchpad(layout: FrameLayout, anchor: View, button: View, q: QuizQuestion?, store: LorreVel, onClosed: (() -> Unit)?) {
        if (client != null || !layout.isAttachedToWindow) return
        val context = layout.context
        val pad = BackKeyFrameLayout(context, this)
        pad.setBackgroundColor(ColorPalette.slate50)
        pad.isClickable = true
        pad.isFocusableInTouchMode = true
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12))
        }
        pad.addView(column, FrameLayout.LayoutParams(-1, -1))

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(
            createLabel(context, context.getString(R.string.lorrevel_scratchpad), ColorPalette.slate900).apply {
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
            },
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        val close = ImageView(context).apply {
            setImageResource(R.drawable.qg_ic_close)
            contentDescription = "关闭草稿纸"
            val padding = dpToPx(context, 10)
            setPadding(padding, padding, padding, padding)
            onClickWithoutSound(this) { hideScratchpad() }
        }
        header.addView(close, LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44)))
        column.addView(header)

        if (q != null) {
            val section = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = roundedBackground(context, Color.WHITE, 16, ColorPalette.outline)
            }
            val toggle = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpToPx(context, 12), dpToPx(context, 8), dpToPx(context, 8), dpToPx(context, 8))
            }
            toggle.addView(createLabel(context, "题目", ColorPalette.slate700), LinearLayout.LayoutParams(0, -2, 1f))
            val arrow = ImageView(context).apply { setImageResource(R.drawable.qg_ic_chevron) }
            toggle.addView(arrow, LinearLayout.LayoutParams(dpToPx(context, 20), dpToPx(context, 20)))
            section.addView(toggle)
            val body = CollapsibleLayout(context).apply { visibility = View.GONE }
            section.addView(body)
            val expand = ViewBuilderTask(body, this, context, q, store, pad, column, arrow, section)
            onClickWithoutSound(toggle) { expand.invoke() }
            setQuestionExpanded(body, arrow, section, context, false)
            column.addView(section, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(context, 8) })
        }

        val scratchView = ScratchView(context)
        column.addView(scratchView, LinearLayout.LayoutParams(-1, 0, 1f))

        val tools = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val color = toolButton(context)
        val line = toolButton(context)
        val pen = toolButton(context)
        val eraser = toolButton(context)
        val clear = toolButton(context)
        pen.setText(R.string.lorrevel_scratch_pen)
        eraser.setText(R.string.lorrevel_scratch_eraser)
        clear.setText(R.string.lorrevel_scratch_clear)
        onClickWithoutSound(pen, PenModeAction(scratchView, color, context, line, pen, eraser, clear, 0) as () -> Unit)
        onClickWithoutSound(eraser, PenModeAction(scratchView, color, context, line, pen, eraser, clear, 1) as () -> Unit)
        onClickWithoutSound(color, ViewBuilderTask(this, pad, color, scratchView, context, line, pen, eraser, clear) as () -> Unit)
        onClickWithoutSound(line, ViewBuilderTask(this, pad, line, scratchView, color, context, pen, eraser, clear) as () -> Unit)
        onClickWithoutSound(clear) {
            val drawing = scratchView.store
            (drawing.state as? Bitmap)?.eraseColor(Color.TRANSPARENT)
            scratchView.dirty = true
            scratchView.clear()
            updateToolButtons(color, context, scratchView, line, pen, eraser, clear)
        }
        for (tool in listOf(pen, eraser, line, color, clear)) {
            tools.addView(tool, LinearLayout.LayoutParams(0, dpToPx(context, 44), 1f).apply { marginStart = dpToPx(context, 4) })
        }
        column.addView(tools, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(context, 8) })
        updateToolButtons(color, context, scratchView, line, pen, eraser, clear)

        val importance = anchor.importantForAccessibility
        anchor.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        layout.addView(pad, FrameLayout.LayoutParams(-1, -1))
        client = RemoveOverlayAction(this, layout, pad, anchor, importance, button)
        closed = onClosed
        pad.requestFocus()
    }

    /**
     * Opens a list of [labels] under [anchor] on the pad [host]; a tap on entry i hands i to
     * [onSelect] and closes the list, as does the back key (through [config]) or a tap outside.
     */
    fun showOptionsMenu(host: BackKeyFrameLayout, anchor: AppCompatButton, labels: List<Int>, onSelect: (Int) -> Any?) {
        (config as? BackAction)?.perform()
        val context = host.context
        val shade = FrameLayout(context)
        val menu = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedBackground(context, Color.WHITE, 12, ColorPalette.outline)
            elevation = dpToPx(context, 6).toFloat()
        }
        val dismiss = BackAction {
            host.removeView(shade)
            config = null
            anchor.requestFocus()
        }
        labels.forEachIndexed { index, label ->
            val item = createLabel(context, context.getString(label), ColorPalette.slate900).apply {
                textSize = 16f
                setPadding(dpToPx(context, 16), dpToPx(context, 12), dpToPx(context, 16), dpToPx(context, 12))
            }
            onClickWithoutSound(item) {
                dismiss.perform()
                onSelect(index)
            }
            menu.addView(item)
        }
        onClickWithoutSound(shade) { dismiss.perform() }
        val location = IntArray(2)
        val hostLocation = IntArray(2)
        anchor.getLocationInWindow(location)
        host.getLocationInWindow(hostLocation)
        shade.addView(
            menu,
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
                leftMargin = location[0] - hostLocation[0]
                bottomMargin = host.height - (location[1] - hostLocation[1])
            },
        )
        host.addView(shade, FrameLayout.LayoutParams(-1, -1))
        config = dismiss
        menu.requestFocus()
    }

    companion object {
        /** The drawing store shared by every ScratchView of the process. */
        @JvmField var instance: ScratchpadHost? = null

        @JvmStatic
        fun createLabel(context: Context, text: String?, color: Int): TextView =
            TextView(context).apply {
                this.text = text
                textSize = 15f
                setTextColor(color)
            }

        /** Adds the text and picture parts of a question; a tapped picture goes to [onPicture]. */
        @JvmStatic
        fun addQuestionViews(layout: LinearLayout, context: Context, store: LorreVel, onPicture: (DownsampledBitmap) -> Any?, parts: List<*>) {
            for (part in parts) {
                if (part is TextValue) {
                    layout.addView(createLabel(context, part.value, ColorPalette.slate900).apply { textSize = 17f })
                } else if (part is ImageItem) {
                    runCatching {
                        val bitmap = DownsampledBitmap(store.questionImages.fileFor(part.id), false)
                        val image = ImageView(context).apply {
                            setImageBitmap(bitmap.bitmap)
                            adjustViewBounds = true
                            scaleType = ImageView.ScaleType.FIT_START
                            contentDescription = part.alt.ifBlank { context.getString(R.string.lorrevel_image_preview_open) }
                            onClickWithoutSound(this) { onPicture(bitmap) }
                        }
                        layout.addView(image, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(context, 6) })
                    }.onFailure {
                        layout.addView(createLabel(context, "图片无法显示", ColorPalette.slate500))
                    }
                }
            }
        }

        @JvmStatic
        fun setQuestionExpanded(body: View, arrow: ImageView, section: LinearLayout, context: Context, expanded: Boolean) {
            body.visibility = if (expanded) View.VISIBLE else View.GONE
            arrow.rotation = if (expanded) 90f else 0f
            arrow.contentDescription = if (expanded) "收起题目" else "展开题目"
            section.isActivated = expanded
        }

        /** Marks the active tool, shows the pen colour and line style, and enables clearing when there is a drawing. */
        @JvmStatic
        fun updateToolButtons(color: AppCompatButton, context: Context, scratchView: ScratchView, line: AppCompatButton, pen: AppCompatButton, eraser: AppCompatButton, clear: AppCompatButton) {
            color.setText(scratchView.color.labelRes)
            color.setTextColor(scratchView.color.argb)
            line.setText(scratchView.style.labelRes)
            for ((button, active) in listOf(pen to (scratchView.tool == ScratchTool.PEN), eraser to (scratchView.tool == ScratchTool.ERASER), line to (scratchView.tool == ScratchTool.LINE))) {
                button.isSelected = active
                button.background = roundedBackground(context, if (active) ColorPalette.indigo50 else Color.WHITE, 12, if (active) ColorPalette.indigo600 else ColorPalette.outline)
                button.setTextColor(if (active) ColorPalette.indigo700 else ColorPalette.slate700)
            }
            color.background = roundedBackground(context, Color.WHITE, 12, ColorPalette.outline)
            clear.background = roundedBackground(context, Color.WHITE, 12, ColorPalette.outline)
            clear.isEnabled = scratchView.store.state != null
        }

        private fun toolButton(context: Context): app.widget.Callback =
            app.widget.Callback(context).apply {
                isAllCaps = false
                textSize = 13f
                minWidth = 0
                minimumWidth = 0
                setPadding(dpToPx(context, 4), 0, dpToPx(context, 4), 0)
            }
    }
}
