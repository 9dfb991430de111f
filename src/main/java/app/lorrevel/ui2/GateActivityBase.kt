/*
 * Builds each page's interface in code and puts pages behind a parent password. A subclass calls
 * createSheet first to install the page frame and get back a content container. It then fills that
 * container through the add/create helpers, each of which makes a view, styles it with
 * GradientDrawable shapes sized through dp(), attaches it to the given parent and returns it. The
 * companion helpers take a mask whose set bits swap particular arguments for fixed defaults, so
 * callers pass literal masks instead of every value. requireAuthThen and onResume check the shared
 * ParentAuthGate state against session.authRevision, then run the action, finish the page, or open
 * showPasswordDialog.
 */
package app.lorrevel.ui2

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.children
import app.quiz.tasks.DispatchTask
import app.widget.GradientBackgroundDrawable
import d1.ActionCallable
import d1.HashUtils
import cn.zilvbaoapp.android.R
import kotlin.jvm.internal.Ref
import monitor.PressFeedbackListener

/**
 * Activity 基类：通用界面构建工具（卡片、按钮、输入框、开关等）与家长验证入口。
 */
abstract class GateActivityBase : ComponentActivity() {

    @JvmField
    var holder: d1.a_2? = null

    /**
     * Registering in a property initializer does it during construction, before the Activity
     * reaches STARTED. ComponentActivity rejects new result registrations after that point, so
     * this call cannot be moved into a later callback such as onResume.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ResultAndInsetCallback(0, this) as androidx.activity.result.ActivityResultCallback<androidx.activity.result.ActivityResult>)

    /**
     * Lazy, so LorreVel.get runs on first use rather than during construction. onResume and
     * requireAuthThen read authRevision and hasPin from this object.
     */
    val session: LorreVel by lazy { LorreVel.helper.getGateStore(this) }

    /**
     * Must stay lazy: mediumTypeface is declared below this property and is not yet initialized
     * while earlier initializers run. Deferring to first access guarantees the base typeface
     * exists.
     */
    val boldTypeface: Typeface by lazy { Typeface.create(mediumTypeface, Typeface.BOLD) }

    /**
     * Medium sans-serif weight shared by buttons, switches, chips, radio buttons, dialog buttons
     * and section headers.
     */
    val mediumTypeface: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /** true 时使用宽屏/大按钮外观。默认 false。 */
    open fun isWideLayout(): Boolean = false

    /** true = 本页必须已通过家长验证，否则直接 finish()。默认 false。 */
    open fun isPinRequired(): Boolean = false

    // ---------------------------------------------------------------
    // 带默认参数掩码的静态工具方法：mask 中置位的参数取默认值。
    // ---------------------------------------------------------------
    companion object {
        const val DEFAULT_MODE: Int = 0

        /**
         * Bit 4 of mask replaces sizeSp with 16. The password dialog and createCardEntry pass mask
         * 8, which leaves bit 4 clear, so their 20sp and 17sp sizes are kept. The colour is always
         * slate900.
         */
        @JvmStatic
        fun addTitle(n: GateActivityBase, parent: LinearLayout, title: String, sizeSp: Int, mask: Int): TextView {
            return n.addBodyText(parent, title, if ((mask and 4) != 0) 16 else sizeSp, ColorPalette.slate900)
        }

        /**
         * Passes radius through as the elevation in dp and fixes the shadow tint to a dark blue.
         * createCard passes 1dp (3dp on wide layouts) and addIconButton passes 2dp.
         */
        @JvmStatic
        fun applyShadow(n: GateActivityBase, view: View, radius: Int) {
            n.applyElevation(view, radius, Color.rgb(30, 41, 80))
        }

        /**
         * Bit 8 picks 14sp over 13sp. Bit 0x10 swaps in the info icon even when the caller passed
         * null. The tone's fg and bg colours are applied by addToneTextView.
         */
        @JvmStatic
        fun addToneTextRow(
            n: GateActivityBase,
            parent: LinearLayout,
            text: String,
            state: ToneColors, iconRes: Int?,
            mask: Int
        ): TextView {
            return n.addToneTextView(
                parent,
                text,
                state,
                if ((mask and 8) != 0) 14 else 13,
                if ((mask and 0x10) != 0) R.drawable.qg_ic_info else iconRes
            )
        }

        /**
         * 整页骨架：可选标题行（标题/副标题、右侧附加内容、设置/返回或文字按钮）+ 可滚动内容区，返回内容容器。
         */
        @JvmStatic
        fun createSheet(
            n: GateActivityBase, title: String,
            subtitle: String, scrollable: Boolean,
            customAction: Pair<String, () -> Unit>?, leftAction: ((LinearLayout) -> Unit)?,
            headerExtra: ((LinearLayout) -> Unit)?, mask: Int
        ): LinearLayout {
            // Mask bits: 4 forces scrolling on, 8 drops customAction, 0x10 drops leftAction, and
            // 0x20 drops headerExtra. For example, mask 0x3C gives a scrolling page with no header
            // callbacks, so a header appears only if the title is not blank.
            val isScrollable = if ((mask and 4) != 0) true else scrollable
            val action = if ((mask and 8) != 0) null else customAction
            val trailing = if ((mask and 0x10) != 0) null else leftAction
            val extra = if ((mask and 0x20) != 0) null else headerExtra
            // Once the decor stops fitting system windows, root draws behind the status and
            // navigation bars, and the insets listener below adds matching padding back. The
            // light-appearance flags ask for dark bar icons to suit the light page backgrounds.
            WindowCompat.setDecorFitsSystemWindows(n.window, false)
            val controller = WindowInsetsControllerCompat(n.window, n.window.decorView)
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true

            // A header row is built only when a title, action, trailing callback or headerExtra is
            // present. A subtitle alone does not count, so a blank title with only a subtitle
            // produces no header and no subtitle.
            val hasHeader =
                !title.isBlank() || action != null || trailing != null || extra != null
            val root = LinearLayout(n)
            root.orientation = LinearLayout.VERTICAL
            // Wide layouts get the gradient backdrop; otherwise a flat slate100 fill is used.
            root.background = if (n.isWideLayout()) GradientBackgroundDrawable() else ColorDrawable(ColorPalette.slate100)

            val body = LinearLayout(n)
            body.orientation = LinearLayout.VERTICAL
            // When a header exists, body gets no top padding because the header already carries a
            // 10dp top margin. Without a header, body takes the 10dp itself. The 28dp bottom
            // padding leaves space after the last card.
            body.setPadding(n.dp(20), if (hasHeader) 0 else n.dp(10), n.dp(20), n.dp(28))

            val header = LinearLayout(n)
            header.orientation = LinearLayout.HORIZONTAL
            header.gravity = Gravity.CENTER_VERTICAL
            // The 52dp minimum keeps the header height steady whether it holds plain text or 48dp
            // icon buttons.
            header.minimumHeight = n.dp(52)
            if (hasHeader) {
                val hlp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                hlp.setMargins(n.dp(20), n.dp(10), n.dp(20), 0)
                root.addView(header, hlp)
            }

            val contentParent: ViewGroup
            // With scrolling, body sits inside a ScrollView whose fillViewport stretches body to
            // at least the visible height. Without scrolling, body itself takes the weighted slot,
            // and content taller than the screen is cut off.
            if (isScrollable) {
                val scroll = ScrollView(n)
                contentParent = scroll
                scroll.setFillViewport(true)
                scroll.isVerticalScrollBarEnabled = false
                scroll.addView(body)
            } else {
                contentParent = body
            }
            // Height 0 with weight 1 gives the content area all the height left after the header.
            root.addView(
                contentParent,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            )
            // 系统栏与输入法占位
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())
                // Asking for navigation bars and IME together returns the larger bottom inset.
                // While the keyboard is open, the bottom padding therefore grows to the keyboard
                // height, which keeps the lower fields reachable. Top padding matches the status
                // bar.
                v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, bottom.bottom)
                insets
            }
            // The insets listener is set before setContentView, so it is in place for the first
            // inset dispatch on the new tree.
            n.setContentView(root)

            // The header-free page returns here, after posting LayoutRunnable with 0 instead of
            // the 1 used at the end. The queued task runs after setContentView has installed the
            // tree.
            if (!hasHeader) {
                body.post(LayoutRunnable(n, body, 0))
                return body
            }
            // When headerExtra is given, it receives the header row and replaces the whole title
            // column, so title and subtitle are not drawn. The trailing callback and the action
            // are still added after it.
            if (extra != null) {
                extra(header)
            } else {
                val left = LinearLayout(n)
                left.orientation = LinearLayout.HORIZONTAL
                left.gravity = Gravity.CENTER_VERTICAL
                // Weight 1 on the left column pushes anything added later, such as the trailing
                // content and the action button, to the end of the row.
                header.addView(left, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                if (!title.isBlank()) {
                    val t = n.addBodyText(
                        left, title, 17,
                        ColorPalette.slate900
                    )
                    // Default bold replaces the medium typeface so the page title stands out from
                    // the body text made by addBodyText.
                    t.typeface = Typeface.DEFAULT_BOLD
                    t.setPadding(0, n.dp(4), 0, n.dp(4))
                }
                if (!subtitle.isBlank()) {
                    val s = n.addBodyText(left, subtitle, 12, ColorPalette.slate500)
                    // The subtitle is placed beside the title in the same horizontal column, not
                    // below it. Its weight 1 lets it take the width the title leaves free.
                    val slp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    slp.marginStart = n.dp(10)
                    slp.marginEnd = n.dp(8)
                    s.layoutParams = slp
                    s.setPadding(0, n.dp(4), 0, n.dp(4))
                }
            }
            // The trailing callback adds its views after the left column and before the action, so
            // they appear just ahead of the action button.
            if (trailing != null) trailing(header)
            if (action != null) {
                // "设置"/"返回" 用图标按钮，其余文字走普通按钮
                val atext = action.first
                // The label text picks the button kind. Exactly "设置" maps to the sliders icon and
                // "返回" to the back icon, and both become round icon buttons with the label as
                // content description. Any other label becomes a text button that calls
                // action.second.
                val aiconRes: Int? = if (atext == "设置") R.drawable.qg_ic_sliders else if (atext == "返回") R.drawable.qg_ic_back else null
                if (aiconRes != null) {
                    n.addIconButton(
                        aiconRes,
                        header,
                        atext,
                        ActionCallable(11, action) as () -> Unit
                    )
                } else {
                    // Mask 52 (0x34) sets bits 4, 0x10 and 0x20. The button is therefore not
                    // strong, has no tone and no icon, which makes it the white outlined style.
                    // Bit 8 is clear, so it is not emphasized.
                    val customButton = addButton(
                        n,
                        header,
                        atext,
                        false, null, null, action.second, 52
                    )
                    // addButton gives a full-width button with a 54dp or 58dp minimum. These lines
                    // shrink it to a 44dp, content-wide button that fits in the header row. Both
                    // minimums are set because TextView and View each keep their own.
                    customButton.setMinHeight(n.dp(44))
                    customButton.setMinimumHeight(n.dp(44))
                    customButton.setPadding(n.dp(16), 0, n.dp(16), 0)
                    customButton.setLayoutParams(
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            n.dp(44)
                        )
                    )
                }
            }
            // Same post as the header-free path, but with flag 1. body is returned so callers add
            // their content inside the scroll or weighted area, never into root.
            body.post(LayoutRunnable(n, body, 1))
            return body
        }

        /**
         * 管理密码底部对话框：首次设置（setup）、修改、家长验证三种用途。密码 6–64 位，设置时需输入两次。
         */
        @JvmStatic
        fun showPasswordDialog(
            n: GateActivityBase, setup: Boolean, onDismiss: (() -> Unit)?,
            signIn: ((Long) -> Unit)?, success: () -> Unit, mask: Int
        ) {
            // Mask bits: 1 forces setup off, a clear bit 2 turns change mode on, 4 drops
            // onDismiss, 8 substitutes ParentAuthGate::verifyUser, and 0x10 drops the default message.
            // requireAuthThen passes 30 (0x1E): setup keeps its value, isChange is false,
            // onDismiss is null, signIn is ParentAuthGate::verifyUser, and message starts null.
            val isSetup = if ((mask and 1) != 0) false else setup
            // The test is inverted compared with the other bits: change mode is on whenever bit 2
            // is clear. Callers wanting setup or verification titles must therefore set bit 2.
            val isChange = (mask and 2) == 0
            val dismissAction = if ((mask and 4) != 0) null else onDismiss
            val signInAction: ((Long) -> Unit)? = if ((mask and 8) != 0) ParentAuthGate::verifyUser else signIn
            // If bit 0x10 is clear, this setup prompt stays as the subtitle even in verification
            // mode, because the mode-based fallback below runs only when message is null.
            var message: String? = if ((mask and 0x10) != 0) null else "这台设备还没有管理密码。请设置一次，用于关闭管控和网页管理。"
            val d = Dialog(n)
            // One flag object is shared by the dismiss listener and the OK-button listener, so
            // both read and write the same value for this dialog.
            val cancelled = Ref.BooleanRef()
            d.setOnDismissListener(DismissCallbackListener(cancelled, dismissAction))
            d.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val root = LinearLayout(n)
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(n.dp(24), n.dp(14), n.dp(24), n.dp(22))
            val sheetBg = GradientDrawable()
            sheetBg.setColor(Color.WHITE)
            // The eight radii are (x, y) pairs for top-left, top-right, bottom-right and
            // bottom-left. Only the top two get 28dp, so the sheet is rounded at the top and
            // square where it meets the bottom screen edge.
            sheetBg.cornerRadii = floatArrayOf(
                n.dpFloat(28f),
                n.dpFloat(28f),
                n.dpFloat(28f),
                n.dpFloat(28f),
                0f,
                0f,
                0f,
                0f
            )
            root.background = sheetBg
            // 拖拽条（视觉表意）
            val drag = View(n)
            // Mask 12 drops the stroke, leaving a 40×5dp slate200 pill with 3dp corners centred
            // above the heading.
            drag.background = roundedBackground(
                n,
                ColorPalette.slate200,
                3,
                null, 12
            )
            val dragLp = LinearLayout.LayoutParams(n.dp(40), n.dp(5))
            dragLp.gravity = Gravity.CENTER_HORIZONTAL
            dragLp.bottomMargin = n.dp(18)
            root.addView(drag, dragLp)
            // 钥匙徽标 + 标题
            val head = LinearLayout(n)
            head.orientation = LinearLayout.HORIZONTAL
            head.gravity = Gravity.CENTER_VERTICAL
            root.addView(head)
            val badge = ImageView(n)
            // A key icon marks first-time setup and a lock marks every other mode. Both are tinted
            // white over the indigo-to-violet gradient square.
            badge.setImageDrawable(n.tintedDrawable(if (isSetup) R.drawable.qg_ic_key else R.drawable.qg_ic_lock, Color.WHITE))
            badge.setPadding(n.dp(12), n.dp(12), n.dp(12), n.dp(12))
            badge.background = n.diagonalGradient(
                Color.rgb(99, 102, 241),
                Color.rgb(139, 92, 246),
                16
            )
            val badgeLp = LinearLayout.LayoutParams(n.dp(48), n.dp(48))
            badgeLp.rightMargin = n.dp(14)
            head.addView(badge, badgeLp)
            val titles = LinearLayout(n)
            titles.orientation = LinearLayout.VERTICAL
            head.addView(titles, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Change mode is tested first, so with isChange true the title reads as a change even
            // when isSetup is also true. Mask 8 leaves bit 4 clear, so the 20sp size is kept.
            val title = addTitle(
                n,
                titles,
                if (isChange) "修改管理密码" else if (isSetup) "设置管理密码" else "家长验证",
                20,
                8
            )
            title.typeface = Typeface.DEFAULT_BOLD
            title.setPadding(0, 0, 0, n.dp(2))
            // The fallback depends only on isSetup. Change and verification modes both get the
            // "enter password to continue" line unless a message was already set.
            if (message == null) {
                message = if (isSetup)
                    "请设置孩子不知道的密码，本机与管理网页共用。请务必牢记并妥善保管密码。"
                else
                    "输入家长管理密码后继续。"
            }
            n.addBodyText(
                titles,
                message,
                13,
                ColorPalette.slate500
            ).setPadding(0, 0, 0, 0)
            // 间隔 + 密码框
            val gap0 = View(n)
            root.addView(gap0, LinearLayout.LayoutParams(1, n.dp(14)))
            // Mask 4 replaces the value with an empty string, so the null passed here is never
            // dereferenced. Bit 8 is clear, so the password input type is kept and the text is
            // masked.
            val pwd = addTextInput(
                n,
                root,
                if (isChange) "新管理密码（6–64 位）" else if (isSetup) "管理密码（6–64 位）" else "家长管理密码",
                null,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                4
            )
            // LengthFilter blocks typing or pasting beyond 64 characters, so the field can never
            // hold more than the upper bound.
            pwd.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
            var again: EditText? = null
            // The confirmation field exists only in setup mode. In every other mode, again stays
            // null when it reaches the listeners.
            if (isSetup) {
                again = addTextInput(
                    n,
                    root,
                    "再次输入管理密码",
                    null,
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    4
                )
                again.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(64))
            }
            // 显示密码开关
            val show = CheckBox(n)
            n.styleCheckBox(show)
            show.setText("显示密码")
            show.setTextSize(14f)
            show.setTextColor(ColorPalette.slate500)
            show.setMinHeight(n.dp(40))
            // ToggleListener receives both fields so a single checkbox controls them. In non-setup
            // modes its second field is null.
            show.setOnCheckedChangeListener(ToggleListener(0, pwd, again))
            val optRow = LinearLayout(n)
            optRow.setGravity(Gravity.CENTER_VERTICAL)
            root.addView(optRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            optRow.addView(show, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // "Forgot password" appears only outside setup mode. The zero-width spacer with weight
            // 1 pushes it to the row's end, opposite the checkbox.
            if (!isSetup) {
                // 验证时：左侧显示密码开关，右侧“忘记管理密码”
                val spacer = View(n)
                optRow.addView(spacer, LinearLayout.LayoutParams(0, 1, 1f))
                val forgot = n.addBodyText(
                    optRow, "忘记管理密码", 14,
                    ColorPalette.indigoDark
                )
                val flp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                forgot.setLayoutParams(flp)
                forgot.setMinHeight(n.dp(44))
                forgot.setGravity(Gravity.CENTER_VERTICAL or Gravity.END)
                forgot.setPadding(n.dp(8), 0, n.dp(4), 0)
                forgot.setFocusable(true)
                // Fill 0 is a fully transparent colour, so the link has no visible background
                // until the ripple draws on press.
                forgot.background = rippleOver(
                    n, roundedBackground(n, 0, 12, null, 12), 12
                )
                forgot.setOnClickListener(ClickDispatcher(10, d, n))
            }
            // The error line starts empty and GONE, so it takes no space until the OK-button
            // listener gives it text and shows it.
            val err = n.addBodyText(root, "", 13, ColorPalette.systemOrange)
            err.visibility = View.GONE
            // 按钮
            val actions = LinearLayout(n)
            actions.orientation = LinearLayout.HORIZONTAL
            val alp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            alp.topMargin = n.dp(6)
            root.addView(actions, alp)
            // Mask 52 gives the same white outlined style as the header text button.
            val cancel = addButton(
                n,
                actions,
                "取消",
                false,
                null,
                null,
                ActionCallable(10, d) as () -> Unit,
                52
            )
            val clp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            clp.rightMargin = n.dp(6)
            cancel.layoutParams = clp
            // Mask 48 (0x30) keeps strong = true and drops tone and icon, giving the filled accent
            // button.
            val ok = addButton(
                n,
                actions,
                "确定",
                true,
                null,
                null, DataLoader(6) as () -> Unit, 48
            )
            // Weights 1 and 1.4 make OK about 58% of the row (1.4 / 2.4) and Cancel about 42%,
            // before the 6dp margins. A view holds one click listener, so the setOnClickListener
            // call that follows replaces the DataLoader(6) listener addButton attached.
            val olp = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f)
            olp.leftMargin = n.dp(6)
            ok.layoutParams = olp
            // 确定按钮：校验输入并完成设置或验证
            ok.setOnClickListener(
                PasswordSaveClickListener(
                    pwd,
                    isSetup,
                    again,
                    n,
                    err,
                    root,
                    isChange,
                    signInAction ?: {},
                    cancelled,
                    d,
                    success
                )
            )

            // Window flags are applied after setContentView and before show(). FLAG_SECURE keeps
            // the password sheet out of screenshots, screen recordings and the recent-apps
            // thumbnail.
            d.setContentView(root)
            d.getWindow()?.apply {
                // FLAG_SECURE：屏蔽截屏与录屏
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // A transparent window background lets the rounded top corners show through.
                // MATCH_PARENT width with bottom gravity docks the sheet to the screen bottom, and
                // SOFT_INPUT_STATE_VISIBLE opens the keyboard along with it.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                setGravity(Gravity.BOTTOM)
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                setWindowAnimations(android.R.style.Animation_InputMethod)
            }
            d.show()
            n.trackDialog(d)
            // Focus is requested after show() so the caret lands in the first password field and
            // the visible-keyboard mode applies to it.
            pwd.requestFocus()
        }

        /**
         * Ripple colour is slate900 at alpha 24 out of 255, roughly 9%, so the press shade is
         * faint on any fill.
         */
        @JvmStatic
        fun rippleOver(n: GateActivityBase, content: Drawable, corner: Int): RippleDrawable {
            return n.rippleWith(
                content, corner, Color.argb(24, 15, 23, 42)
            )
        }

        /**
         * Bit 4 of mask drops the stroke. Callers pass 12 (bits 4 and 8) for borderless shapes and
         * 8 for outlined ones. The stroke width is always 1dp and never below 1px.
         */
        @JvmStatic
        fun roundedBackground(n: GateActivityBase, fill: Int, radius: Int, stroke: Int?, mask: Int): GradientDrawable {
            return n.roundedShape(fill, radius, if ((mask and 4) != 0) null else stroke, 1)
        }

        /** 开关行。 */
        @JvmStatic
        fun addSwitch(
            n: GateActivityBase,
            parent: LinearLayout,
            label: String,
            on: Boolean
        ): SwitchCompat {
            // The AppCompat light theme wrapper supplies the theme attributes SwitchCompat reads.
            // The Activity itself is a ComponentActivity and may not carry them.
            val sw = SwitchCompat(
                ContextThemeWrapper(n, R.style.Theme_AppCompat_Light)
            )
            sw.setText(label)
            sw.setTextSize(16f)
            sw.setTypeface(n.mediumTypeface)
            sw.setTextColor(ColorPalette.slate900)
            sw.setMinHeight(n.dp(48))
            sw.setSwitchMinWidth(n.dp(46))
            sw.setSwitchPadding(n.dp(12))
            sw.setShowText(false)
            sw.setSplitTrack(false)

            // 圆角轨道 + 圆形拇指；开/关状态由轨道着色区分
            val track = roundedBackground(n, Color.WHITE, 14, null, 12)
            track.setSize(n.dp(46), n.dp(28))
            sw.setTrackDrawable(track)
            val thumb = GradientDrawable()
            thumb.setShape(GradientDrawable.OVAL)
            thumb.setColor(Color.WHITE)
            thumb.setSize(n.dp(22), n.dp(22))
            // Insetting 3dp top and bottom centres the 22dp thumb inside the 28dp track: (28 − 22)
            // / 2 = 3.
            sw.setThumbDrawable(InsetDrawable(thumb, 0, n.dp(3), 0, n.dp(3)))
            sw.setThumbTintList(ColorStateList.valueOf(Color.WHITE))
            // The first matching state wins. A disabled checked switch gets the lighter green, any
            // other checked switch the darker green, and every remaining state the grey, including
            // disabled unchecked.
            sw.setTrackTintList(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_checked),
                        intArrayOf(android.R.attr.state_checked),
                        intArrayOf()
                    ),
                    intArrayOf(
                        Color.rgb(68, 169, 115),
                        Color.rgb(22, 151, 89),
                        ColorPalette.slate400
                    )
                )
            )
            sw.setChecked(on)
            parent.addView(
                sw,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            return sw
        }

        /** 带右侧单位后缀的输入框，返回文本框。 */
        @JvmStatic
        fun addTextField(n: GateActivityBase, parent: LinearLayout, hint: String, value: String, suffix: String): EditText {
            // Always full width; addSuffixedField accepts other layout params when the field
            // shares a row.
            return n.addSuffixedField(
                parent,
                hint,
                value,
                suffix,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        @JvmStatic
        fun addButton(
            n: GateActivityBase,
            parent: LinearLayout, label: String,
            strong: Boolean, state: ToneColors?, iconRes: Int?, listener: () -> Unit, mask: Int
        ): Button {
            // Mask bits: 4 forces strong off, 8 sets emphasized from isPinRequired(), 0x10 drops
            // the tone, and 0x20 drops the icon. With bit 8 clear, emphasized is always false.
            val isStrong = if ((mask and 4) != 0) false else strong
            val emphasized = if ((mask and 8) != 0) n.isPinRequired() else false
            val tone = if ((mask and 0x10) != 0) null else state
            val icon = if ((mask and 0x20) != 0) null else iconRes
            val btn = Button(n)
            btn.text = label
            btn.setAllCaps(false)
            btn.textSize = 16f
            btn.stateListAnimator = null
            btn.typeface = n.mediumTypeface
            btn.letterSpacing = 0.01f
            // A tone alone makes the button filled even when strong is false. The tone's fg
            // becomes the fill; otherwise the fill is system blue on wide layouts or indigo600.
            val filled = isStrong || tone != null
            val bg1: Int = if (tone != null) tone.fg else if (n.isWideLayout()) ColorPalette.systemBlueDark else ColorPalette.indigo600
            val fg = if (filled) Color.WHITE else ColorPalette.slate900
            // The disabled text colour is slate400 for filled wide buttons. Otherwise it is the
            // enabled colour at alpha 140, about 55% opacity.
            btn.setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf()
                    ),
                    intArrayOf(
                        if (n.isWideLayout() && filled) ColorPalette.slate400 else Color.argb(
                            140, Color.red(fg), Color.green(fg), Color.blue(fg)
                        ),
                        fg
                    )
                )
            )
            if (n.isWideLayout()) {
                // Two known blue and green fills map to fixed pressed shades. Any other fill is
                // darkened to 82%, e.g. rgb(100, 200, 50) becomes (82, 164, 41), with each channel
                // truncated.
                val pressed: Int =
                    if (bg1 == ColorPalette.systemBlueDark) ColorPalette.systemIndigoDark else if (bg1 == ColorPalette.systemGreenLight) ColorPalette.systemGreenDark else Color.rgb((Color.red(bg1) * 0.82).toInt(), (Color.green(bg1) * 0.82).toInt(), (Color.blue(bg1) * 0.82).toInt())
                // Mask 28 forces 18dp corners and no stroke for filled buttons. Mask 20 also
                // forces 18dp but keeps the slate200 stroke for outlined ones. Both use
                // createStateDrawable's 4dp depth.
                val nat: Drawable = if (filled) buttonStateDrawable(
                    n,
                    bg1, pressed, 0, null, 28
                ) else buttonStateDrawable(
                    n,
                    Color.WHITE, ColorPalette.slate200, 0, ColorPalette.slate200, 20
                )
                btn.background = nat
                btn.typeface = Typeface.DEFAULT_BOLD
                btn.textSize = 17f
                btn.minHeight = n.dp(58)
                btn.minimumHeight = n.dp(58)
                btn.setPadding(n.dp(18), n.dp(8), n.dp(18), n.dp(12))
            } else {
                // The disabled state reuses the same gradient at alpha 100 of 255. The enabled
                // state wraps a fresh gradient in a ripple, which is white on filled buttons and
                // slate on outlined ones.
                val btnBg = StateListDrawable()
                val dis = buttonGradient(filled, n, bg1)
                dis.setAlpha(100)
                btnBg.addState(intArrayOf(-android.R.attr.state_enabled), dis)
                btnBg.addState(
                    intArrayOf(),
                    n.rippleWith(
                        buttonGradient(filled, n, bg1), 16,
                        if (filled) Color.argb(60, 255, 255, 255) else Color.argb(22, 15, 23, 42)
                    )
                )
                btn.setBackground(btnBg)
                // Only filled buttons get 4dp elevation, with the shadow tinted by the fill
                // colour.
                if (filled) n.applyElevation(btn, 4, bg1)
                btn.setMinHeight(n.dp(54))
                btn.setMinimumHeight(n.dp(54))
                btn.setPadding(n.dp(18), n.dp(10), n.dp(18), n.dp(10))
            }
            // The icon is first tinted with fg. The button's text colour list then replaces that
            // tint, so the icon dims together with the text when the button is disabled.
            if (icon != null) {
                val iconColor: ColorStateList = btn.textColors
                val iconDrawable = n.tintedDrawable(icon, fg)
                iconDrawable.setBounds(0, 0, n.dp(20), n.dp(20))
                iconDrawable.setTintList(iconColor)
                btn.setCompoundDrawablesRelative(iconDrawable, null, null, null)
                btn.setCompoundDrawablePadding(n.dp(8))
                btn.post(DispatchTask(5, btn, n))
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = n.dp(12)
            parent.addView(btn, lp)
            // Every button routes its click through ClickAction with the emphasized flag, the
            // activity and the caller's listener.
            btn.setOnClickListener(ClickAction(emphasized, n, listener))
            return btn
        }

        @JvmStatic
        fun buttonGradient(
            strong: Boolean,
            n: GateActivityBase,
            accent: Int
        ): GradientDrawable {
            // The strong gradient runs from the accent to 86% of it on each channel, e.g. red 100
            // becomes 86. The non-strong branch ignores accent and returns a white shape with a
            // slate200 outline.
            if (strong) {
                return n.diagonalGradient(
                    accent,
                    Color.rgb((Color.red(accent) * 0.86).toInt(), (Color.green(accent) * 0.86).toInt(), (Color.blue(accent) * 0.86).toInt()),
                    16
                )
            }
            // Mask 8 leaves bit 4 clear, so the slate200 stroke is kept.
            return roundedBackground(n, Color.WHITE, 16, ColorPalette.slate200, 8)
        }

        /** 无副标题的卡片分区，默认色调。 */
        @JvmStatic
        fun addCardSection(
            n: GateActivityBase,
            parent: LinearLayout,
            title: String,
            iconRes: Int?,
            mask: Int
        ): LinearLayout {
            // Passes an empty subtitle, so createCardEntry skips it. Bit 8 drops the icon, and the
            // neutral tone colours the badge.
            return n.createCardEntry(parent, title, "", if ((mask and 8) != 0) null else iconRes, CategoryPresets.neutral)
        }

        /**
         * 副标签芯片。
         */
        @JvmStatic
        fun addChip(n: GateActivityBase, parent: LinearLayout, text: String, state: ToneColors): TextView {
            // The pill takes its text colour from state.fg and its background from state.bg. The
            // 20dp radius exceeds half the chip height, so the ends come out fully round.
            val c = TextView(n)
            c.setText(text)
            c.setTextSize(12.5f)
            c.setTextColor(state.fg)
            c.setTypeface(n.mediumTypeface)
            c.setPadding(n.dp(10), n.dp(5), n.dp(11), n.dp(5))
            c.background = roundedBackground(n, state.bg, 20, null, 12)
            c.setGravity(Gravity.CENTER_VERTICAL)
            parent.addView(
                c,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            return c
        }

        @JvmStatic
        fun buttonStateDrawable(
            n: GateActivityBase,
            fill: Int, edge: Int,
            corner: Int, stroke: Int?,
            mask: Int
        ): StateListDrawable {
            // Bit 4 replaces the corner with 18dp and bit 8 drops the stroke. The depth passed on
            // is always 4dp.
            return n.createStateDrawable(
                fill,
                edge,
                if ((mask and 4) != 0) 18 else corner,
                if ((mask and 8) != 0) null else stroke,
                4
            )
        }

        /** 两层叠放：底层为边缘色，上层为填充色；按下时上层下移、底边消失。 */
        @JvmStatic
        fun insetLayerDrawable(
            n: GateActivityBase,
            corner: Int,
            depth: Int,
            pressed: Boolean,
            fill: Int,
            edge: Int,
            stroke: Int?
        ): LayerDrawable {
            // Layer 0, the edge, is inset from the top by the depth. At rest, layer 1, the fill,
            // is inset from the bottom, so a depth-high strip of edge shows beneath it. When
            // pressed, the fill shifts down by the depth and covers exactly the edge's area,
            // hiding the strip.
            val layer = LayerDrawable(
                arrayOf<Drawable>(
                    roundedBackground(n, edge, corner, null, 12),
                    n.roundedShape(fill, corner, stroke, 2)
                )
            )
            layer.setLayerInset(0, 0, n.dp(depth), 0, 0)
            val top: Int
            val bottom: Int
            if (pressed) {
                top = n.dp(depth)
                bottom = 0
            } else {
                bottom = n.dp(depth)
                top = 0
            }
            layer.setLayerInset(1, 0, top, 0, bottom)
            return layer
        }

        /**
         * 组内条目：可选图标徽标 + 标题/副标题；可点击时带水波纹与右箭头。相邻条目之间加分隔线。
         */
        @JvmStatic
        fun addGateEntry(
            n: GateActivityBase,
            parent: LinearLayout,
            title: String,
            subtitle: String,
            iconRes: Int?,
            tone: Int, listener: (() -> Unit)?,
            mask: Int
        ): LinearLayout {
            val icon = if ((mask and 8) != 0) null else iconRes
            val toneColor = if ((mask and 0x10) != 0) ColorPalette.indigo500 else tone
            // A divider is added only when the last child is another entry tagged "gate-entry".
            // The first entry, or one that follows other kinds of views, gets no line above it.
            if (parent.childCount != 0 && parent.getChildAt(parent.childCount - 1).tag == "gate-entry") {
                val d = View(n)
                d.setBackgroundColor(Color.rgb(236, 238, 243))
                val dlp =
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                // 有徽标时分隔线从文本列起，否则仅小缩进
                dlp.leftMargin = n.dp(if (icon != null) 50 else 4)
                parent.addView(d, dlp)
            }
            val row = LinearLayout(n)
            row.setOrientation(LinearLayout.HORIZONTAL)
            row.setGravity(Gravity.CENTER_VERTICAL)
            row.setTag("gate-entry")
            row.setPadding(n.dp(2), n.dp(11), n.dp(2), n.dp(11))
            row.setMinimumHeight(n.dp(62))
            // Focus and ripple are added only for clickable entries, and only those get the
            // chevron and click listener below.
            if (listener != null) {
                row.setFocusable(true)
                row.background = rippleOver(
                    n, roundedBackground(n, 0, 12, null, 12), 12
                )
            }
            if (icon != null) {
                // The badge is 34dp with 10dp corners. addIconBadge pads the icon by dp(34 / 4) =
                // dp(8) on each side, because the division is on integers.
                val badge = n.addIconBadge(row, icon, Color.WHITE, toneColor, 34, 10)
                (badge.layoutParams as LinearLayout.LayoutParams).rightMargin = n.dp(14)
            }
            val texts = LinearLayout(n)
            texts.setOrientation(LinearLayout.VERTICAL)
            row.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val t = n.addBodyText(
                texts,
                title,
                16,
                ColorPalette.slate900
            )
            t.setTypeface(n.mediumTypeface)
            t.setPadding(0, n.dp(1), 0, n.dp(1))
            val s = n.addBodyText(
                texts,
                subtitle,
                13,
                ColorPalette.slate500
            )
            s.setPadding(0, n.dp(1), 0, n.dp(1))
            if (listener != null) {
                val arrow = ImageView(n)
                arrow.setImageDrawable(n.tintedDrawable(R.drawable.qg_ic_chevron, Color.rgb(196, 199, 208)))
                val alp = LinearLayout.LayoutParams(n.dp(18), n.dp(18))
                alp.leftMargin = n.dp(10)
                row.addView(arrow, alp)
            }
            HashUtils.addWithSize(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                parent,
                row
            )
            if (listener != null) {
                row.setOnClickListener(ClickForwarder2(n, listener))
            }
            return row
        }

        @JvmStatic
        fun addTextInput(
            n: GateActivityBase,
            parent: LinearLayout, hint: String, value: String?, inputType: Int,
            mask: Int
        ): EditText {
            // Bit 8 forces plain text input and bit 4 forces an empty value. Without bit 4, a null
            // value throws at the !!.
            return n.createEditText(
                if ((mask and 8) != 0) InputType.TYPE_CLASS_TEXT else inputType,
                parent,
                hint,
                if ((mask and 4) != 0) "" else value!!
            )
        }
    }

    // The helpers above for Kotlin pages: the page itself is the activity, and a left-out argument
    // takes the default that the matching mask bit stands for.
    fun createSheet(
        title: String,
        description: String = "",
        scrollable: Boolean = true,
        backButton: Pair<String, () -> Unit>? = null,
        trailing: (() -> Unit)? = null,
        headerExtra: ((LinearLayout) -> Unit)? = null
    ): LinearLayout = Companion.createSheet(
        this, title, description, scrollable, backButton,
        // The header's second action, beside the back button: a home icon that runs it when tapped.
        if (trailing == null) null else ({ header -> addIconButton(R.drawable.qg_ic_home, header, "首页", trailing) }),
        headerExtra, 0
    )

    fun addTitle(parent: LinearLayout, title: String, sizeSp: Int = 16): TextView =
        Companion.addTitle(this, parent, title, sizeSp, 0)

    fun addToneTextRow(
        parent: LinearLayout,
        text: String,
        tone: ToneColors,
        sizeSp: Int = 14,
        iconRes: Int? = R.drawable.qg_ic_info
    ): TextView = addToneTextView(parent, text, tone, sizeSp, iconRes)

    // Mask 8 makes the click ask for the parent check on pages that require it.
    fun addButton(
        parent: LinearLayout,
        label: String,
        primary: Boolean = false,
        tone: ToneColors? = null,
        iconRes: Int? = null,
        onClick: () -> Unit
    ): Button = Companion.addButton(this, parent, label, primary, tone, iconRes, onClick, 8)

    fun addTextInput(parent: LinearLayout, hint: String, value: String = "", inputType: Int = InputType.TYPE_CLASS_TEXT): EditText =
        Companion.addTextInput(this, parent, hint, value, inputType, 0)

    fun roundedBackground(fill: Int, radius: Int, stroke: Int? = null): GradientDrawable =
        Companion.roundedBackground(this, fill, radius, stroke, 0)

    /**
     * Top-left to bottom-right two-colour gradient; the corner is in dp and converted here.
     */
    fun diagonalGradient(start: Int, end: Int, corner: Int): GradientDrawable {
        val d = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end))
        d.cornerRadius = dp(corner).toFloat()
        return d
    }

    fun tintedDrawable(iconRes: Int, tint: Int): Drawable {
        // mutate() gives this drawable its own state, so the tint does not leak into other uses of
        // the same resource. The !! throws if the resource cannot be loaded.
        val drawable = getDrawable(iconRes)!!.mutate()
        drawable.setTint(tint)
        return drawable
    }

    /**
     * 白底圆形图标按钮（带阴影与按压回弹）。
     */
    fun addIconButton(
        iconRes: Int, parent: LinearLayout, desc: String,
        listener: () -> Unit
    ): ImageView {
        // White 48dp circle: a radius of 24dp on a 48dp box rounds it fully, and the 12dp padding
        // leaves a 24dp icon.
        val v = ImageView(this)
        v.setImageDrawable(tintedDrawable(iconRes, ColorPalette.slate900))
        v.scaleType = ImageView.ScaleType.CENTER_INSIDE
        v.setPadding(dp(12), dp(12), dp(12), dp(12))
        v.contentDescription = desc
        v.isClickable = true
        v.isFocusable = true
        v.background = rippleOver(this, roundedBackground(this, Color.WHITE, 24, null, 12), 24)
        parent.addView(
            v,
            LinearLayout.LayoutParams(dp(48), dp(48))
        )
        applyShadow(this, v, 2)
        // springy attaches the press-feedback touch listener. Clicks still arrive through the
        // separate click listener.
        springy(v)
        v.setOnClickListener(ClickForwarder2(listener, 3))
        return v
    }

    /**
     * 圆角色块内单色图标（标题徽标/卡片徽标/条目徽标）。
     */
    fun addIconBadge(
        parent: LinearLayout, iconRes: Int, tint: Int, box: Int, size: Int, corner: Int
    ): ImageView {
        // Padding is a quarter of the box on every side, so the icon fills the middle half: a 42dp
        // card badge pads dp(10) on each side.
        val v = ImageView(this)
        v.setImageDrawable(tintedDrawable(iconRes, tint))
        v.scaleType = ImageView.ScaleType.CENTER_INSIDE
        v.setPadding(dp(size / 4), dp(size / 4), dp(size / 4), dp(size / 4))
        v.background = roundedBackground(this, box, corner, null, 12)
        parent.addView(v, LinearLayout.LayoutParams(dp(size), dp(size)))
        return v
    }

    /**
     * Every helper text passes through here, so callers that need other padding, such as chips and
     * titles, override the 6dp default afterwards.
     */
    fun addBodyText(parent: LinearLayout, text: String, sizeSp: Int, textColor: Int): TextView {
        val t = TextView(this)
        t.text = text
        t.textSize = sizeSp.toFloat()
        t.setTextColor(textColor)
        t.setPadding(0, dp(6), 0, dp(6))
        // 3dp of extra line spacing with multiplier 1 keeps wrapped lines apart without scaling.
        t.setLineSpacing(dp(3).toFloat(), 1f)
        parent.addView(t)
        return t
    }

    /**
     * The parameter named dp shadows the dp() function only as a value; dp(dp) still calls the
     * function to convert it. Shadow colours can only be set from API 28, so older devices keep
     * the default shadow.
     */
    fun applyElevation(view: View, dp: Int, color: Int) {
        view.setElevation(dp(dp).toFloat())
        if (Build.VERSION.SDK_INT >= 28) {
            view.setOutlineSpotShadowColor(color)
            view.setOutlineAmbientShadowColor(color)
        }
    }

    fun addToneTextView(
        parent: LinearLayout,
        text: String, tone: ToneColors, sizeSp: Int, iconRes: Int?
    ): TextView {
        // The same fg colour tints both the text and the icon, and the tone's bg fills the 14dp
        // rounded bar.
        val fg1: Int = tone.fg
        val bar = addBodyText(parent, text, sizeSp, fg1)
        bar.setPadding(dp(14), dp(11), dp(14), dp(11))
        bar.background = roundedBackground(this, tone.bg, 14, null, 12)
        if (iconRes != null) {
            val icon = tintedDrawable(iconRes, fg1)
            icon.setBounds(0, 0, dp(18), dp(18))
            bar.setCompoundDrawablesRelative(icon, null, null, null)
            bar.setCompoundDrawablePadding(dp(10))
        }
        val llp =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        llp.topMargin = dp(10)
        bar.setLayoutParams(llp)
        return bar
    }

    /**
     * 已授权则直接执行 onAllow；强制验证页未授权时关闭；否则弹出管理密码对话框（无密码时为首次设置）。
     */
    fun requireAuthThen(onAllow: () -> Unit) {
        // A current grant for the session's authRevision runs the action at once. Pages that
        // require the PIN never prompt from here; they close instead.
        if (ParentAuthGate.isAuthorized(session.authRevision)) {
            onAllow()
            return
        }
        if (isPinRequired()) {
            finish()
            return
        }
        // Setup mode is on when no PIN exists. Mask 30 makes the dialog use ParentAuthGate::verifyUser
        // and skip change mode, so it shows either the setup or the verification layout and runs
        // onAllow as its success callback.
        showPasswordDialog(this, !session.hasPin(), null, null, onAllow, 30)
    }

    /**
     * Builds a 200dp square stack centred in a full-width column. The returned overlay holds the
     * column, the hourglass and the disc for later control.
     */
    fun createLoadingRings(parent: LinearLayout, accent: Int, darkAccent: Int): Triple<LinearLayout, ImageView, View> {
        val wrap = LinearLayout(this)
        wrap.orientation = LinearLayout.VERTICAL
        wrap.gravity = Gravity.CENTER_HORIZONTAL
        wrap.setPadding(dp(8), dp(18), dp(8), dp(8))
        parent.addView(wrap, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        val logo = FrameLayout(this)
        wrap.addView(logo, LinearLayout.LayoutParams(dp(200), dp(200)))

        // 两层半透明光圈（尺寸 dp 与透明度）
        for ((sizeDp, alpha) in listOf(200 to 26, 160 to 46)) {
            // Loop values: the outer ring is 200dp at alpha 26 and the inner is 160dp at alpha 46,
            // both using the accent's RGB and centred in the frame.
            val ring = View(this)
            val background = GradientDrawable()
            background.shape = GradientDrawable.OVAL
            background.setColor(Color.argb(alpha, Color.red(accent), Color.green(accent), Color.blue(accent)))
            ring.setBackground(background)
            logo.addView(ring, FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER))
        }

        val disc = View(this)
        val discBg = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(accent, darkAccent))
        discBg.shape = GradientDrawable.OVAL
        disc.setBackground(discBg)
        // The 116dp disc gets a 10dp accent-tinted shadow. The hourglass below sits at 11dp
        // elevation, so it draws above the disc in the FrameLayout.
        logo.addView(disc, FrameLayout.LayoutParams(dp(116), dp(116), Gravity.CENTER))
        applyElevation(disc, 10, accent)

        val hour = ImageView(this)
        hour.setImageDrawable(tintedDrawable(R.drawable.qg_ic_hourglass, Color.WHITE))
        hour.setElevation(dp(11).toFloat())
        logo.addView(hour, FrameLayout.LayoutParams(dp(50), dp(50), Gravity.CENTER))

        // Posted, so DispatchTask runs after the current main-thread work, once the frame has been
        // attached.
        logo.post(DispatchTask(6, this, logo))

        return Triple(wrap, hour, disc)
    }

    /**
     * Inset by 20dp on both sides so the white rounded background sits inside the window edges.
     */
    fun styleDialogButtons(dialog: AlertDialog) {
        dialog.getWindow()?.setBackgroundDrawable(
            InsetDrawable(
                roundedBackground(this, Color.WHITE, 26, null, 12),
                dp(20),
                0,
                dp(20),
                0
            )
        )
        // getButton returns null for buttons the dialog has not created, for example before it is
        // shown or when a button was never set. Those are skipped, so call this after show().
        for (which in listOf(
            DialogInterface.BUTTON_POSITIVE,
            DialogInterface.BUTTON_NEGATIVE,
            DialogInterface.BUTTON_NEUTRAL
        )) {
            val b = dialog.getButton(which)
            if (b != null) {
                b.setTextColor(if (which == DialogInterface.BUTTON_POSITIVE) ColorPalette.indigo600 else ColorPalette.slate500)
                b.typeface = mediumTypeface
                b.textSize = 15f
            }
        }
    }

    /**
     * The third layer is a ripple mask, so the ripple is clipped to the same rounded shape as the
     * content.
     */
    fun rippleWith(content: Drawable, corner: Int, pressedColor: Int): RippleDrawable {
        return RippleDrawable(
            ColorStateList.valueOf(pressedColor),
            content,
            roundedBackground(this, Color.WHITE, corner, null, 12)
        )
    }

    /**
     * 横向进度条（最大值 1000），进度部分为 from→to 渐变。
     */
    fun createProgressBar(
        parent: LinearLayout,
        track: Int, from: Int, heightDp: Int, to: Int
    ): ProgressBar {
        // With max 1000, progress 250 shows a quarter of the bar, which gives finer steps than a
        // 0–100 range.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 1000
        bar.isIndeterminate = false
        val gradient = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(from, to))
        // The corner is half the height using integer division, so a 9dp bar gets 4dp corners.
        gradient.cornerRadius = dp(heightDp / 2).toFloat()
        val layers = arrayOf<Drawable>(
            roundedBackground(this, track, heightDp / 2, null, 12),
            ClipDrawable(gradient, Gravity.START, ClipDrawable.HORIZONTAL)
        )
        val pd = LayerDrawable(layers)
        // The ids let ProgressBar find the track and the clip layer. It drives the ClipDrawable's
        // level from progress, revealing the gradient from the start edge.
        pd.setId(0, android.R.id.background)
        pd.setId(1, android.R.id.progress)
        bar.progressDrawable = pd
        val lp =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(heightDp))
        lp.topMargin = dp(8)
        lp.bottomMargin = dp(4)
        parent.addView(bar, lp)
        return bar
    }

    /**
     * Stroke width is converted from dp and clamped to at least 1px. On a 0.75 density screen,
     * dp(1) truncates to 0 and is raised to 1.
     */
    fun roundedShape(fill: Int, corner: Int, stroke: Int?, strokeDp: Int): GradientDrawable {
        val d = GradientDrawable()
        d.setColor(fill)
        d.cornerRadius = dp(corner).toFloat()
        if (stroke != null) {
            var width: Int = dp(strokeDp)
            if (width < 1) width = 1
            d.setStroke(width, stroke)
        }
        return d
    }

    /**
     * 下拉选择（原生 Spinner）。onSelect 收 0-based 索引。
     */
    fun addSpinner(
        parent: LinearLayout, label: String, data: List<String>, defaultIndex: Int,
        onSelect: (Int) -> Unit
    ): Spinner {
        // The label is linked to the spinner through a generated view id, so accessibility
        // services read it as the spinner's label.
        val labelView = addBodyText(
            parent,
            label,
            15,
            ColorPalette.systemGray
        )
        val spinner = Spinner(this)
        spinner.setId(View.generateViewId())
        labelView.setLabelFor(spinner.getId())
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item, data
        )
        spinner.setAdapter(adapter)
        spinner.setSelection(defaultIndex)
        spinner.setMinimumHeight(dp(52))
        spinner.background = roundedBackground(this, ColorPalette.slate50, 12, ColorPalette.slate200, 8)
        // SpinnerSelectionListener wraps onSelect. The setSelection call above happens before the
        // listener is attached.
        spinner.onItemSelectedListener = SpinnerSelectionListener(onSelect)
        parent.addView(
            spinner,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        return spinner
    }

    /**
     * 分组节头（小字号淡色标题）+ 一张圆角白卡，返回卡容器。
     */
    fun addSectionHeader(parent: LinearLayout, title: String): LinearLayout {
        // The header goes into parent, and the card is added after it and returned. Callers put
        // rows such as addGateEntry into the card, not into parent.
        val t = addBodyText(parent, title, 13, ColorPalette.slate500)
        t.typeface = mediumTypeface
        t.letterSpacing = 0.04f
        t.setPadding(dp(6), dp(22), 0, dp(8))
        val card = createCard()
        // Replaces createCard's 18/16dp padding with tighter 4dp top and bottom, because gate
        // entries carry their own 11dp vertical padding.
        card.setPadding(dp(14), dp(4), dp(14), dp(4))
        HashUtils.addWithSize(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            parent,
            card
        )
        return card
    }

    /**
     * 单选组样式：横向为分段胶囊，纵向为带圆勾的选项卡。
     */
    fun styleRadioGroup(group: RadioGroup) {
        // The layout is chosen from the group's current orientation, so set the orientation and
        // add all buttons before calling this.
        val horizontal: Boolean = group.getOrientation() == LinearLayout.HORIZONTAL
        val checked = intArrayOf(android.R.attr.state_checked)
        if (horizontal) {
            group.background =
                roundedBackground(this, ColorPalette.slate50, 14, null, 12)
            group.setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        val childCount = group.getChildCount()
        var i = 0
        while (i < childCount) {
            val child = group.getChildAt(i)
            val rb = if (child is RadioButton) child else null
            if (rb != null) {
                // The default radio circle is removed. The state-list background, and in vertical
                // groups the trailing tick, show the checked state instead.
                rb.buttonDrawable = null
                rb.typeface = mediumTypeface
                rb.textSize = 15f
                rb.setTextColor(
                    ColorStateList(
                        arrayOf(checked, intArrayOf()),
                        intArrayOf(
                            if (horizontal) ColorPalette.indigoDark else ColorPalette.slate900,
                            ColorPalette.systemGray
                        )
                    )
                )
                val check = StateListDrawable()
                if (horizontal) {
                    check.addState(
                        checked,
                        roundedBackground(this, Color.WHITE, 11, Color.rgb(226, 230, 244), 8)
                    )
                    check.addState(
                        intArrayOf(),
                        roundedBackground(this, 0, 11, null, 12)
                    )
                } else {
                    check.addState(
                        checked,
                        roundedShape(ColorPalette.indigo50, 14, ColorPalette.indigo600, 2)
                    )
                    check.addState(
                        intArrayOf(),
                        roundedBackground(this, Color.WHITE, 14, ColorPalette.slate200, 8)
                    )
                }
                rb.background = check
                if (horizontal) {
                    rb.gravity = Gravity.CENTER
                    rb.setPadding(dp(4), 0, dp(4), 0)
                    rb.minimumHeight = dp(40)
                    // Zero width with weight 1 splits a horizontal group into equal segments, e.g.
                    // three options each take a third.
                    rb.layoutParams = RadioGroup.LayoutParams(0, dp(40), 1f)
                } else {
                    rb.gravity = Gravity.CENTER_VERTICAL
                    rb.setPadding(dp(16), 0, dp(14), 0)
                    val tick = StateListDrawable()
                    tick.addState(
                        checked,
                        tintedDrawable(R.drawable.qg_ic_check_circle, ColorPalette.indigo600)
                    )
                    tick.addState(
                        intArrayOf(),
                        GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setStroke(dp(2), ColorPalette.slate400)
                            setSize(
                                dp(20),
                                dp(20)
                            )
                        })
                    tick.setBounds(0, 0, dp(22), dp(22))
                    rb.setCompoundDrawablesRelative(null, null, tick, null)
                    val rlp =
                        RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, dp(50))
                    // Each option after the first gets an 8dp gap. i counts all children,
                    // including non-radio ones.
                    if (i > 0) rlp.topMargin = dp(8)
                    rb.layoutParams = rlp
                }
            }
            i++
        }
    }

    /**
     * 复选框样式。
     */
    fun styleCheckBox(box: CheckBox) {
        // The checked box is indigo; every other state, including disabled, is slate400.
        val states: Array<IntArray> = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        val colors: IntArray = intArrayOf(ColorPalette.indigo600, ColorPalette.slate400)
        box.buttonTintList = ColorStateList(states, colors)
        box.textSize = 16f
        box.setTextColor(ColorPalette.slate900)
        box.setPadding(dp(8), dp(10), dp(4), dp(10))
        box.setMinHeight(dp(52))
    }

    /**
     * 白色圆角卡片容器（纵向）；非宽屏时带浅色描边。
     */
    fun createCard(): LinearLayout {
        // A white card with 22dp corners. On wide layouts it drops the faint outline and uses a
        // 3dp shadow instead of 1dp.
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(18), dp(16), dp(18), dp(18))
        card.background = roundedBackground(
            this,
            Color.WHITE, 22, if (isWideLayout()) null else Color.rgb(238, 240, 245),
            8
        )
        applyShadow(this, card, if (isWideLayout()) 3 else 1)
        return card
    }

    fun showMessage(msg: String) {
        showToast(this, msg, false)
    }

    /**
     * 带单位后缀的数字输入行：unit="min" 时后缀显示本地化的“分钟”，其余原样显示。
     */
    fun addSuffixedField(
        parent: LinearLayout,
        hint: String, value: String,
        unit: String, layoutParams: LinearLayout.LayoutParams
    ): EditText {
        // A FrameLayout wraps the field so the suffix can overlay its end edge. The column inside
        // holds the EditText, which createEditText attaches with its own margins.
        val field = FrameLayout(this)
        parent.addView(field, layoutParams)
        val input = LinearLayout(this)
        input.orientation = LinearLayout.VERTICAL
        field.addView(input, FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val edit = createEditText(InputType.TYPE_CLASS_NUMBER, input, hint, value)
        edit.setId(View.generateViewId())
        edit.textSize = 15f
        edit.setSingleLine(true)
        // The end padding reserves room under the suffix: 38dp for the longer minute label, 29dp
        // for any other unit, so typed digits never run beneath it.
        edit.setPaddingRelative(dp(12), edit.getPaddingTop(), dp(if (unit == "min") 38 else 29), edit.getPaddingBottom())
        val suffix = TextView(this)
        suffix.setText(if (unit == "min") getString(R.string.lorrevel_time_minute_unit) else unit)
        suffix.textSize = 11f
        suffix.setTextColor(ColorPalette.slate500)
        // The suffix is hidden from accessibility, leaving the hint and value as what is
        // announced.
        suffix.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        val slp = FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
        slp.marginEnd = dp(12)
        field.addView(suffix, slp)
        return edit
    }

    /**
     * 卡片分区：可选图标徽标 + 粗体标题 + 可选副标题，返回卡片容器。
     */
    fun createCardEntry(parent: LinearLayout, title: String, subtitle: String, iconRes: Int?, tone: ToneColors): LinearLayout {
        // The card is attached with a 16dp top margin before its content is built. The caller adds
        // further rows to the returned card below the title row.
        val card: LinearLayout = createCard()
        val cardLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        cardLp.topMargin = dp(16)
        parent.addView(card, cardLp)
        val rows = LinearLayout(this)
        rows.orientation = LinearLayout.HORIZONTAL
        rows.gravity = Gravity.CENTER_VERTICAL
        card.addView(rows)
        if (iconRes != null) {
            val badge: ImageView = addIconBadge(rows, iconRes, tone.fg, tone.bg, 42, 12)
            (badge.layoutParams as LinearLayout.LayoutParams).rightMargin = dp(14)
        }
        val texts = LinearLayout(this)
        texts.orientation = LinearLayout.VERTICAL
        rows.addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Mask 8 keeps the 17sp size. Default bold then replaces the regular weight.
        val titleView: TextView = addTitle(this, texts, title, 17, 8)
        titleView.typeface = Typeface.DEFAULT_BOLD
        titleView.setPadding(0, dp(2), 0, dp(2))
        if (!subtitle.isBlank()) {
            val subtitleView: TextView = addBodyText(texts, subtitle, 13, ColorPalette.slate500)
            subtitleView.setPadding(0, 0, 0, dp(2))
        }
        return card
    }

    /** 立体按钮背景：禁用、按下、常态三种状态。 */
    fun createStateDrawable(
        fill: Int, edge: Int,
        corner: Int, stroke: Int?, depth: Int
    ): StateListDrawable {
        // StateListDrawable picks the first matching state, so the order matters. The disabled
        // grey comes first, then pressed, then the empty set, which matches everything. Putting
        // the empty set earlier would hide the other two.
        val states = StateListDrawable()
        states.addState(
            intArrayOf(-android.R.attr.state_enabled),
            insetLayerDrawable(this, corner, depth, false, ColorPalette.systemGray6, ColorPalette.systemGray5, null)
        )
        states.addState(
            intArrayOf(android.R.attr.state_pressed),
            insetLayerDrawable(this, corner, depth, true, fill, edge, stroke)
        )
        states.addState(
            intArrayOf(),
            insetLayerDrawable(this, corner, depth, false, fill, edge, stroke)
        )
        return states
    }

    /**
     * The session's current revision is read before the lock. A grant is kept only if it is valid
     * and its revision matches, otherwise it is reset.
     */
    override fun onResume() {
        super.onResume()
        val name = javaClass.name
        val revision = session.authRevision
        val grant = ParentAuthGate.state
        synchronized(grant) {
            if (grant.isCurrent() && grant.revision != null && grant.revision == revision) {
                // 仅当返回的是发起授权的页面且未超时，保留授权
                val pending = grant.grantedPage
                if (pending != null) {
                    // A pending grant survives only if this page is the one named in
                    // grantedPage and the deadline has not passed. Either way, the pending and
                    // handoff markers are cleared, so the check runs once per grant.
                    val granted = pending == name && (ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke() as Number).toLong() < grant.grantDeadline
                    grant.verified = granted
                    grant.grantedPage = null
                    grant.granted = false
                    if (!granted) {
                        grant.reset()
                    }
                }
            } else {
                grant.reset()
            }
        }
        // Runs after the grant check, so a grant reset just above immediately closes pages that
        // require the PIN.
        if (isPinRequired() && !ParentAuthGate.isAuthorized(session.authRevision)) {
            finish()
        }
    }

    /**
     * Starts at 92% scale and springs to full size over 320ms. Overshoot tension 4 makes it
     * briefly exceed 100% first.
     */
    internal fun pop(view: View) {
        view.scaleX = 0.92f
        view.scaleY = 0.92f
        view.animate().scaleX(1f).scaleY(1f).setInterpolator(OvershootInterpolator(4f)).setDuration(320L)
            .start()
    }

    /**
     * Truncates toward zero: on a 2.75 density screen dp(20) is 55, and dp(1) on a 0.75 density
     * screen is 0.
     */
    fun dp(v: Int): Int {
        return (v * resources.displayMetrics.density).toInt()
    }

    /**
     * Keeps the fraction, for corner radii and translations where truncating would be visible.
     */
    fun dpFloat(v: Float): Float {
        return v * resources.displayMetrics.density
    }

    /** 前 10 个子视图依次淡入上移。 */
    fun animateEntrance(root: LinearLayout) {
        // Only the first 10 children animate, each starting 16dp lower and invisible. Start delays
        // step by 40ms, so the tenth begins 360ms in and finishes at 740ms. Later children are
        // left untouched.
        var index = 0
        for (child in root.children.take(10)) {
            val i = index++
            child.alpha = 0f
            child.translationY = dpFloat(16f)
            child.animate().alpha(1f).translationY(0f).setStartDelay(i * 40L).setDuration(380)
                .setInterpolator(DecelerateInterpolator(2.2f)).start()
        }
    }

    internal fun shake(field: View) {
        // The animator only supplies a 0-to-1 fraction over 420ms. ShakeAnimationListener turns it
        // into movement of field.
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.setDuration(420)
        animator.addUpdateListener(ShakeAnimationListener(field, this))
        animator.start()
    }

    /**
     * Lint is suppressed because the touch listener does not call performClick. Accessibility
     * clicks still go through the view's click listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun springy(view: View) {
        view.setOnTouchListener(PressFeedbackListener(1))
    }

    fun createEditText(i: Int, parent: LinearLayout, hint: String, value: String): EditText {
        val edit = EditText(this)
        edit.setHint(hint)
        edit.setText(value)
        // Styling sets inputType after the text, so callers pass the complete type, password
        // variations included.
        edit.inputType = i
        edit.textSize = 17f
        edit.setTextColor(ColorPalette.slate900)
        edit.setHintTextColor(ColorPalette.slate400)
        val bgSel = StateListDrawable()
        // When focused, the field switches to white with a 2dp indigo outline. Otherwise it shows
        // a near-white fill with a 1dp grey outline (mask 8 keeps the stroke).
        bgSel.addState(
            intArrayOf(android.R.attr.state_focused),
            roundedShape(Color.WHITE, 14, ColorPalette.indigo600, 2)
        )
        bgSel.addState(
            intArrayOf(),
            roundedBackground(this, Color.rgb(250, 251, 253), 14, Color.rgb(222, 226, 235), 8)
        )
        edit.background = bgSel
        edit.setPadding(dp(16), dp(13), dp(16), dp(13))
        edit.setMinHeight(dp(54))
        val lp =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(4)
        lp.bottomMargin = dp(6)
        parent.addView(edit, lp)
        return edit
    }

    /** Dialogs shown on this page; the ones still open are dismissed with it, so none leaks its window. */
    private val shownDialogs = ArrayList<Dialog>()

    /** Registers a shown [dialog] with this page (see [onDestroy]). */
    fun trackDialog(dialog: Dialog) {
        shownDialogs.removeAll { !it.isShowing }
        shownDialogs.add(dialog)
    }

    /** The same registration, under the name the update dialogs use. */
    fun keepDialog(dialog: Dialog) = trackDialog(dialog)

    /** The gate store of this page ([session]). */
    open fun getSessionState(): LorreVel = session

    override fun onDestroy() {
        for (dialog in shownDialogs) {
            if (dialog.isShowing) dialog.dismiss()
        }
        shownDialogs.clear()
        super.onDestroy()
    }

    // The pending result handler ResultAndInsetCallback kind 0 hands resultLauncher's data (RESULT_OK only) to, once.
    @JvmField var controller: ((android.content.Intent?) -> Any?)? = null
}
