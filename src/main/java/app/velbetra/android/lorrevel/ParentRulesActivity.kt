/*
 * Builds a PIN-gated screen where a parent edits play-time and quiz rules, either as one daily
 * rule set or separately per weekday. onCreate reparents the sheet's scroll view into a frame so
 * that a footer holding the save buttons floats over its bottom edge, builds the daily form, and
 * hands the daily footer to the mode radio group's listener. The weekly column shows either a list
 * of the seven days or one day's form (showDay), and setFooter swaps in the matching footer.
 * buildRulesForm returns a RulesSaveAction that reads every input; the footer buttons pass it to
 * saveRules, which validates and then launches RulesSaver on the lifecycle scope. The fields
 * weeklyMode, selectedDay and saving decide what back, applyMode and onSaveInstanceState do.
 */
package app.velbetra.android.lorrevel

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import cn.zilvbaoapp.android.R
import monitor.TextMapper
import java.time.DayOfWeek
import kotlin.jvm.internal.Ref
import app.lorrevel.ui2.ActionTask
import app.lorrevel.ui2.CheckedChangeHandler
import app.lorrevel.ui2.ClickDispatcher
import app.lorrevel.ui2.ColorPalette
import app.lorrevel.ui2.DeferredActionTask
import app.lorrevel.ui2.DialogClickListener
import app.lorrevel.ui2.GateActivityBase
import app.lorrevel.ui2.ManualRuleForm
import app.lorrevel.ui2.ParentAuthGate
import app.lorrevel.ui2.ParentRulesRadioListener
import app.lorrevel.ui2.QuestionTask
import app.lorrevel.ui2.RemoveRuleAction
import app.lorrevel.ui2.RuleRowAction
import app.lorrevel.ui2.RuleValueCheck
import app.lorrevel.ui2.RulesSaveAction
import app.lorrevel.ui2.RulesSaver
import app.lorrevel.ui2.SortComparator2
import app.lorrevel.ui2.TextRange
import quiz.TimeFormat
import app.lorrevel.ui2.TimePickedListener
import app.lorrevel.ui2.TimeWindow
import quiz.TimeWindowLabel
import quiz.UnlockMode
import app.lorrevel.ui2.VisibilitySetter
import app.lorrevel.ui2.VisibilityToggle
import app.lorrevel.ui2.VisibilityUpdater
import tasks.Coroutines

class ParentRulesActivity : GateActivityBase() {
    override fun isPinRequired(): Boolean = true
    /**
     * The sheet's scroll view, taken in onCreate after it is moved into the frame; every view
     * switch scrolls it back to the top.
     */
    lateinit var scroll: ScrollView
    /**
     * Column holding the everyday form; applyMode shows it only when weeklyMode is false.
     */
    lateinit var daily: LinearLayout
    /**
     * Column that showWeekList and showDay empty and refill each time the weekly view changes.
     */
    lateinit var weekly: LinearLayout
    /**
     * Frame child pinned to the bottom; setFooter keeps at most one child in it. The setter is
     * renamed because its JVM signature would otherwise clash with the setFooter(LinearLayout?)
     * method below.
     */
    @set:JvmName("assignFooter")
    lateinit var footer: LinearLayout
    /**
     * Read by applyMode to choose the column and written to saved state under "weekly".
     */
    @JvmField var weeklyMode = false
    /**
     * Non-null only while a single day's form is open; back and onSaveInstanceState use it to tell
     * that form apart from the list or daily view.
     */
    var selectedDay: DayOfWeek? = null
    /**
     * Set by saveRules before the save coroutine starts; while true, back and further save taps
     * are ignored.
     */
    @JvmField var saving = false

    /**
     * Steps back from a day's form to the week list; anywhere else (daily mode or the list, both
     * with selectedDay null) it closes the activity.
     */
    fun back() {
        if (saving) return
        if (selectedDay == null) {
            finish()
            return
        }
        // Clears focus and the IME before the day form's fields are removed, so the keyboard does
        // not stay up over the list.
        hideKeyboard()
        showWeekList()
        scroll.scrollTo(0, 0)
    }

    /**
     * Builds a footer column made of a hidden error line and a row of buttons. With a weekday, a
     * "follow daily settings" button that saves with followDaily=true shares the row width equally
     * with the save button; without one, only the save button is shown, wrap-sized and
     * end-aligned. Every button is collected in one list so that saveRules can disable all of them
     * together.
     */
    fun buildFooter(week: DayOfWeek?, form: ManualRuleForm, saveAction: RulesSaveAction): LinearLayout {
        val layout = addColumn(null)
        // Starts hidden; saveRules fills it with a validation message and shows it.
        val view = addBodyText(layout, "", 14, ColorPalette.rose600)
        view.visibility = View.GONE
        val layout1 = LinearLayout(this)
        layout1.orientation = LinearLayout.HORIZONTAL
        layout.addView(layout1)
        // The click lambdas capture this list before the buttons are added, but they run later,
        // when it already holds every button of the row.
        val list = ArrayList<View>()
        if (week != null) {
            val view1 = GateActivityBase.addButton(this, layout1, "跟随每日设置", false, null, null, { saveRules(this, view, saveAction, list, week, form, true) }, 60)
            val params = LinearLayout.LayoutParams(0, dp(54), 1f)
            params.marginEnd = dp(10)
            view1.layoutParams = params
            list.add(view1)
        }
        val view2 = GateActivityBase.addButton(this, layout1, "保存并启用", true, null, null, { saveRules(this, view, saveAction, list, week, form, false) }, 56)
        // Daily footer: the button sizes to its text and sits at the right end. Weekday footer:
        // weight 1 next to the other weight-1 button, so each gets half the row minus the 10dp
        // margin.
        view2.layoutParams = if (week == null) LinearLayout.LayoutParams(WRAP_CONTENT, dp(54)) else LinearLayout.LayoutParams(0, dp(54), 1f)
        if (week == null) layout1.gravity = Gravity.END
        list.add(view2)
        return layout
    }

    /**
     * Creates a full-width vertical column. With a null parent the caller attaches it later, which
     * lets penalty and reward options be placed below their spinners.
     */
    fun addColumn(layout: LinearLayout?): LinearLayout {
        val layout1 = LinearLayout(this)
        layout1.orientation = LinearLayout.VERTICAL
        layout1.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        if (layout != null) layout.addView(layout1)
        return layout1
    }

    fun hideKeyboard() {
        // Clearing focus first keeps a field from holding focus after the keyboard is hidden.
        val view = currentFocus
        view?.clearFocus()
        val window = window
        // WindowInsetsControllerCompat picks the IME controller by API level.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.ime())
    }

    /**
     * Adds a radio choice (default option, custom, and "no quiz" when allowNone) plus a minutes
     * field that is enabled only while custom is checked. Returns a RuleValueCheck that reads the
     * choice and field together with max and defaultValue.
     */
    fun addLimitChoice(layout: LinearLayout, label: String, defaultOption: String, value: Int, max: Int, defaultValue: Int, allowNone: Boolean): RuleValueCheck {
        val view = addBodyText(layout, label, 15, ColorPalette.slate700)
        val list = listOf(defaultOption, "自定义") + if (allowNone) listOf("不答题") else emptyList()
        // allowNone forces the third option; otherwise 0 selects the default and any other value
        // selects custom. For example, a dailyLimit of 90 gives index 1 and a value of 0 gives
        // index 0.
        val index = if (allowNone) 2 else if (value == 0) 0 else 1
        val (group, ids) = addRadioGroup(layout, list, index)
        // The field is prefilled only for custom: 45 shows "45", and -1 without allowNone shows
        // "0". The other choices leave the field empty.
        val integer: Int? = if (index != 1) null else if (value == -1 && !allowNone) 0 else value
        val text = integer?.toString() ?: ""
        val text2 = GateActivityBase.addTextField(this, layout, "最大${max}分钟", text, "min")
        view.labelFor = text2.id
        // The group was already checked inside addRadioGroup before this listener was attached, so
        // the next line applies the initial enabled state by hand.
        group.setOnCheckedChangeListener(CheckedChangeHandler(1, text2, ids))
        updateCustomInput(text2, ids, group.checkedRadioButtonId)
        return RuleValueCheck(group, ids, this, text2, label, max, defaultValue)
    }

    /**
     * Adds a row with a label and a numeric field carrying a unit suffix. The weights 1.25 and 1
     * give the label about 56% (1.25 / 2.25) of the width. The returned field is read later by
     * RulesSaveAction.
     */
    fun addNumberRow(value: Int, layout: LinearLayout, label: String, unit: String): EditText {
        val layout1 = LinearLayout(this)
        layout1.orientation = LinearLayout.HORIZONTAL
        layout1.gravity = Gravity.CENTER_VERTICAL
        layout.addView(layout1, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        val view = addBodyText(layout1, label, 15, ColorPalette.slate700)
        val params = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.25f)
        params.marginEnd = dp(6)
        view.layoutParams = params
        val text = addSuffixedField(layout1, "", value.toString(), unit, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        view.labelFor = text.id
        return text
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A fresh start closes unless ParentAuthGate.consumeToken accepts the "ticket" extra; a
        // recreated instance (non-null bundle) does not run this check.
        if (bundle == null && !ParentAuthGate.consumeToken(intent.getStringExtra("ticket"))) {
            finish()
            return
        }
        // System back and the sheet's back button both go through back(), so the saving guard
        // applies to both.
        onBackPressedDispatcher.addCallback(this) { back() }
        val layout = GateActivityBase.createSheet(this, "自定义规则", "", false, Pair("返回", ::back), null, null, 52)
        // Index 0 is daily and index 1 is weekly; restore and the listener rely on this order.
        val (modeGroup, modeIds) = addRadioGroup(layout, listOf("每日设置", "按周设置"), 0)
        // Wrap the scroll view in a frame so the footer can float above it
        scroll = layout.parent as ScrollView
        // Assumes the scroll view's parent is a LinearLayout. The frame takes the same index with
        // height 0 and weight 1, so it fills the space the scroll view had.
        val parent = scroll.parent as LinearLayout
        val index = parent.indexOfChild(scroll)
        parent.removeView(scroll)
        val frameLayout = FrameLayout(this)
        parent.addView(frameLayout, index, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        frameLayout.addView(scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // 100dp of bottom padding lets the last card scroll clear of the floating footer.
        layout.setPadding(layout.paddingLeft, layout.paddingTop, layout.paddingRight, dp(100))
        daily = addColumn(layout)
        weekly = addColumn(layout)
        footer = LinearLayout(this)
        footer.orientation = LinearLayout.VERTICAL
        footer.setPadding(dp(20), dp(10), dp(20), dp(14))
        footer.background = GateActivityBase.roundedBackground(this, ColorPalette.slate100, 0, null, 12)
        frameLayout.addView(footer, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        // Passing null loads the daily rules; showDay passes a weekday.
        val form = sessionState.loadRules(null)
        addBodyText(daily, "这套规则默认每天生效", 14, ColorPalette.slate500)
        // The daily footer is built once and reused by the listener and by applyMode each time
        // daily mode is shown again.
        val layout1 = buildFooter(null, form, buildRulesForm(daily, form))
        modeGroup.setOnCheckedChangeListener(ParentRulesRadioListener(this, modeGroup, modeIds, layout1))
        // On restore, checking the weekly button fires the mode listener, then any saved day is
        // reopened; this path returns before applyMode is called.
        if (bundle != null && bundle.getBoolean("weekly")) {
            modeGroup.check(modeIds[1])
            val string = bundle.getString("weekday")
            if (string != null) showDay(DayOfWeek.valueOf(string))
            return
        }
        applyMode(this, layout1)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("weekly", weeklyMode)
        // Stores the enum name so that DayOfWeek.valueOf can rebuild it; null when no day was
        // open.
        outState.putString("weekday", selectedDay?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen for anything other than a configuration change closes it once the
        // parent session is no longer authorized.
        if (!isChangingConfigurations && !ParentAuthGate.isAuthorized(sessionState.parentSession())) finish()
    }

    /**
     * Adds one horizontal RadioButton per label, with generated ids returned in label order so
     * that listeners can map a checked id back to its index. i must be a valid index into list.
     */
    fun addRadioGroup(layout: LinearLayout, list: List<String>, i: Int): Pair<RadioGroup, List<Int>> {
        val radioGroup = RadioGroup(this)
        radioGroup.orientation = LinearLayout.HORIZONTAL
        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.topMargin = dp(6)
        params.bottomMargin = dp(8)
        layout.addView(radioGroup, params)
        val list1 = ArrayList<Int>(list.size)
        for (str in list) {
            val radioButton = RadioButton(this)
            radioButton.id = View.generateViewId()
            radioButton.text = str
            radioGroup.addView(radioButton)
            list1.add(radioButton.id)
        }
        styleRadioGroup(radioGroup)
        radioGroup.check(list1[i])
        return Pair(radioGroup, list1)
    }

    /**
     * Opens a 24-hour time picker. Minutes are clamped to 1439 because 1440 has no hour and minute
     * form: 1440 opens at 23:59 and 615 at 10:15. End pickers also get a neutral "end of day
     * (24:00)" button.
     */
    fun showTimePicker(isEnd: Boolean, minutes: Int, onPicked: (Int) -> Unit) {
        val coerceAtMost = minutes.coerceAtMost(1439)
        val timePickerDialog = TimePickerDialog(this, TimePickedListener(onPicked), coerceAtMost / 60, coerceAtMost % 60, true)
        timePickerDialog.setTitle(if (isEnd) "选择结束时间" else "选择开始时间")
        if (isEnd) timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "当天结束（24:00）", DialogClickListener(1, onPicked))
        timePickerDialog.show()
        trackDialog(timePickerDialog)
    }

    /**
     * Lays out the rule cards from form.settings and wires each toggle to the views it shows or
     * enables. Returns a RulesSaveAction holding every input, the original settings and the option
     * key lists, so it can build the new rules when save is pressed.
     */
    fun buildRulesForm(layout: LinearLayout, form: ManualRuleForm): RulesSaveAction {
        val config = form.settings
        val layout2 = GateActivityBase.addCardSection(this, layout, "App 的玩耍时间", R.drawable.qg_ic_clock, 20)
        val list = form.windows as List<TimeWindow>
        addBodyText(layout2, "每日可玩时段", 15, ColorPalette.slate700)
        // A list equal to the single ALL_DAY window means unlimited; choosing custom then starts
        // editing from the window 480–1200.
        val allDay = listOf(TimeWindow.ALL_DAY)
        // A shared mutable reference, so the add-window task and the deferred reader see the same
        // current window list.
        val windows = Ref.ObjectRef<List<TimeWindow>>()
        windows.element = if (list == allDay) listOf(TimeWindow(480, 1200)) else list
        val (group, ids) = addRadioGroup(layout2, listOf("不限", "自定义"), if (list != allDay) 1 else 0)
        val addButton = GateActivityBase.addButton(this, layout2, "", false, null, R.drawable.qg_ic_clock, ActionTask(this, windows, layout2, 6) as () -> Unit, 28)
        // The tag is how updateTimeWindowsButton finds this button again.
        addButton.tag = "time-windows"
        updateTimeWindowsButton(layout2, windows.element)
        addButton.visibility = if (group.checkedRadioButtonId == ids[1]) View.VISIBLE else View.GONE
        group.setOnCheckedChangeListener(CheckedChangeHandler(2, addButton, ids))
        val windowsReader = DeferredActionTask(group, ids, allDay, windows)
        val dailyLimit = addLimitChoice(layout2, "每日总可玩时长", "不限", config.dailyLimit, 1440, -1, false)
        val layout3 = GateActivityBase.addCardSection(this, layout, "提前答题", R.drawable.qg_ic_star, 20)
        val earlySwitch = GateActivityBase.addSwitch(this, layout3, getString(R.string.lorrevel_allow_early), config.allowEarlyAnswers)
        val unlockModes = UnlockMode.entries
        val arrayList3 = ArrayList<String>(unlockModes.size)
        for (unlockMode in unlockModes) {
            arrayList3.add(unlockMode.label)
        }
        val unlockSpinner = addSpinner(layout3, "可玩条件", arrayList3, config.playUnlock.ordinal, TextMapper(24) as (Int) -> Unit)
        // The unlock spinner is enabled only while early answering is switched on.
        unlockSpinner.isEnabled = earlySwitch.isChecked
        earlySwitch.setOnCheckedChangeListener(VisibilityToggle(unlockSpinner, 2))
        val layout4 = GateActivityBase.addCardSection(this, layout, "App 中跳出答题", R.drawable.qg_ic_book, 20)
        val text2 = addNumberRow(config.roundSize, layout4, "每轮出题数量", "题")
        val intervalMinutes = config.interval
        // The "no quiz" option is offered only when the stored interval is already -1; then
        // addLimitChoice preselects it.
        val interval = addLimitChoice(layout4, "每轮间隔时间", "一直答题", intervalMinutes, 720, 0, intervalMinutes == -1)
        val deferSwitch = GateActivityBase.addSwitch(this, layout4, "允许稍后答题", config.allowDeferredAnswers)
        addBodyText(layout4, "孩子可先玩一会儿，在下一轮答题时补答。", 13, ColorPalette.slate500)
        val layout5 = addColumn(layout4)
        val text3 = addNumberRow(config.dailyDeferrals, layout5, "可延迟次数（每日）", "次")
        // The daily deferral count row is hidden unless deferred answering is allowed.
        layout5.visibility = if (deferSwitch.isChecked) View.VISIBLE else View.GONE
        deferSwitch.setOnCheckedChangeListener(VisibilityToggle(layout5, 0))
        val layout6 = GateActivityBase.addCardSection(this, layout, "答错处置", R.drawable.qg_ic_sliders, 20)
        val text4 = addNumberRow(config.allowedMistakes, layout6, "每题允许重试次数", "次")
        val listOf = listOf("none", "fixed", "deduct")
        // A disabled penalty or an unknown mode selects "none", and "accumulate" is shown as the
        // fixed option. For example, enabled with "deduct" gives index 2.
        val indexOf = if (!config.penaltyEnabled) 0 else when (config.penaltyMode) {
            "fixed", "accumulate" -> 1
            "deduct" -> 2
            else -> 0
        }
        // Created detached and added after the spinner so the option fields appear below it; the
        // initial visibility is set by hand because the spinner callback handles only later
        // changes.
        val penaltyOptions = addColumn(null)
        val fixedLayout = addColumn(penaltyOptions)
        val deductLayout = addColumn(penaltyOptions)
        val text5 = addNumberRow(config.penaltyMinutes, fixedLayout, "禁玩时长", "min")
        val text6 = addNumberRow(config.penaltyDeductMinutes, deductLayout, "减少时长", "min")
        val penaltySpinner = addSpinner(layout6, "超出次数后惩罚", listOf("无", "禁玩一段时间", "减少总时长"), indexOf, VisibilityUpdater(fixedLayout, deductLayout, 0) as (Int) -> Unit)
        layout6.addView(penaltyOptions)
        fixedLayout.visibility = if (indexOf == 1) View.VISIBLE else View.GONE
        deductLayout.visibility = if (indexOf == 2) View.VISIBLE else View.GONE
        val layout7 = GateActivityBase.addCardSection(this, layout, "答对奖励", R.drawable.qg_ic_star, 20)
        val text7 = addNumberRow(config.rewardStreak, layout7, "每连续答对", "道")
        val listOf2 = listOf("none", "delay", "extend")
        // A mode missing from listOf2 falls back to index 0 ("none") rather than -1.
        val indexOf2 = if (config.rewardEnabled) {
            val index = listOf2.indexOf(config.rewardMode)
            if (index < 0) 0 else index
        } else {
            0
        }
        val rewardOptions = addColumn(null)
        val text8 = addNumberRow(config.rewardMinutes, rewardOptions, "奖励时长", "min")
        val rewardSpinner = addSpinner(layout7, "奖励方式", listOf("无", "延后下次出题", "延长总时长"), indexOf2, VisibilitySetter(rewardOptions, 0) as (Int) -> Unit)
        layout7.addView(rewardOptions)
        rewardOptions.visibility = if (indexOf2 != 0) View.VISIBLE else View.GONE
        return RulesSaveAction(penaltySpinner, indexOf, config, listOf, rewardSpinner, indexOf2, listOf2, dailyLimit, interval, this, text2, earlySwitch, unlockModes, unlockSpinner, deferSwitch, text3, text4, text5, text6, text7, text8, windowsReader)
    }

    /**
     * Replaces the footer content; with null the whole footer bar is hidden.
     */
    fun setFooter(layout: LinearLayout?) {
        footer.removeAllViews()
        if (layout != null) footer.addView(layout)
        footer.visibility = if (layout == null) View.GONE else View.VISIBLE
    }

    /**
     * Opens one weekday's form, loaded with that day's rules. Its footer includes the follow-daily
     * button.
     */
    fun showDay(dayOfWeek: DayOfWeek) {
        selectedDay = dayOfWeek
        weekly.removeAllViews()
        GateActivityBase.addTitle(this, weekly, dayName(dayOfWeek), 20, 8).typeface = mediumTypeface
        val form = sessionState.loadRules(dayOfWeek)
        setFooter(buildFooter(dayOfWeek, form, buildRulesForm(weekly, form)))
        scroll.scrollTo(0, 0)
    }

    /**
     * Shows the seven-day list, clears the footer and resets selectedDay. Each row shows "custom"
     * or "follow daily settings" according to hasCustomRules.
     */
    fun showWeekList() {
        selectedDay = null
        weekly.removeAllViews()
        setFooter(null)
        val cardLayout = createCard()
        cardLayout.setPadding(dp(14), dp(4), dp(14), dp(4))
        val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        layoutParams.topMargin = dp(8)
        weekly.addView(cardLayout, layoutParams)
        // DayOfWeek.values() runs Monday to Sunday, matching dayName's index order.
        for (dayOfWeek in DayOfWeek.values()) {
            val str = if (sessionState.hasCustomRules(dayOfWeek)) "自定义" else "跟随每日设置"
            val linearLayout = LinearLayout(this)
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.gravity = Gravity.CENTER_VERTICAL
            linearLayout.minimumHeight = dp(55)
            linearLayout.setPadding(dp(6), 0, dp(6), 0)
            linearLayout.background = GateActivityBase.rippleOver(this, GateActivityBase.roundedBackground(this, 0, 12, null, 12), 12)
            linearLayout.isFocusable = true
            linearLayout.setOnClickListener(ClickDispatcher(11, this, dayOfWeek))
            // A 1dp divider goes before every row except the first, which is found when the card
            // has no children yet.
            if (cardLayout.childCount > 0) {
                val view = View(this)
                view.setBackgroundColor(ColorPalette.slate200)
                cardLayout.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, dp(1)))
            }
            cardLayout.addView(linearLayout, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            val view2 = GateActivityBase.addTitle(this, linearLayout, dayName(dayOfWeek), 16, 8)
            view2.typeface = mediumTypeface
            view2.layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            addBodyText(linearLayout, str, 14, ColorPalette.slate500)
            val imageView = ImageView(this)
            imageView.setImageDrawable(tintedDrawable(R.drawable.qg_ic_chevron, ColorPalette.slate400))
            val layoutParams2 = LinearLayout.LayoutParams(dp(18), dp(18))
            layoutParams2.marginStart = dp(8)
            linearLayout.addView(imageView, layoutParams2)
        }
    }

    companion object {
        // Read, and not used further, by the dispatch classes that act on this screen.
        @JvmField val NONE = 0
        @JvmField val CLASS_INIT = 0
        @JvmField val STATIC_MARKER = 0
        @JvmField val DEFAULT_VALUE = 0
        @JvmField val REQUEST_CODE = 0
        @JvmField val INIT_MARKER = 0
        @JvmField val INIT_FLAG = 0

        @JvmStatic
        fun dayName(dayOfWeek: DayOfWeek): String {
            // DayOfWeek.value is 1 for Monday through 7 for Sunday, so value - 1 indexes this
            // list.
            return listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[dayOfWeek.value - 1]
        }

        @JvmStatic
        fun renderTimeWindows(textView: TextView, layout: LinearLayout, list: MutableList<TextRange>, activity: ParentRulesActivity) {
            textView.visibility = View.GONE
            layout.removeAllViews()
            if (list.isEmpty()) activity.addBodyText(layout, "未添加时段，全天不可玩", 14, ColorPalette.slate500)
            for ((i, range) in list.withIndex()) {
                activity.addBodyText(layout, "时段 ${i + 1}", 14, ColorPalette.slate500)
                val linearLayout = LinearLayout(activity)
                linearLayout.orientation = LinearLayout.HORIZONTAL
                layout.addView(linearLayout)
                val button = GateActivityBase.addButton(activity, linearLayout, "开始 " + TimeFormat.format(range.start), false, null, null, RuleRowAction(i, 0, layout, textView, activity, list, range) as () -> Unit, 60)
                val params = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                params.marginEnd = activity.dp(4)
                button.layoutParams = params
                val button2 = GateActivityBase.addButton(activity, linearLayout, "结束 " + TimeFormat.format(range.end), false, null, null, RuleRowAction(i, 1, layout, textView, activity, list, range) as () -> Unit, 60)
                val params2 = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                params2.marginStart = activity.dp(4)
                button2.layoutParams = params2
                GateActivityBase.addButton(activity, layout, "移除此时段", false, null, null, RemoveRuleAction(list, i, textView, layout, activity) as () -> Unit, 60)
            }
            // Suggest the first free gap (up to an hour) for a new window; none while any window is invalid
            val suggested: TextRange? = if (list.isEmpty()) {
                TextRange(480, 1200)
            } else if (!list.all { it.start < it.end }) {
                null
            } else {
                // The gap scan below assumes windows in ascending start order.
                val sorted = list.sortedWith(SortComparator2(7))
                var cursor = 0
                var gap: TextRange? = null
                for (r in sorted) {
                    // Example: windows 0–30 and 60–120 move cursor to 30, then 60 > 30 yields the
                    // gap 30–60. A single window 0–600 finds no gap and ends with the suggestion
                    // 600–660.
                    if (r.start > cursor) {
                        gap = TextRange(cursor, Math.min(r.start, cursor + 60))
                        break
                    }
                    cursor = Math.max(cursor, r.end)
                }
                // A window reaching 1440 leaves no trailing gap, so the suggestion is null and no
                // add button appears.
                if (gap == null && cursor < 1440) TextRange(cursor, Math.min(1440, cursor + 60)) else gap
            }
            // At most six windows can be added.
            if (suggested != null && list.size < 6) {
                GateActivityBase.addButton(activity, layout, "添加时段", false, null, R.drawable.qg_ic_clock, QuestionTask(list, suggested, textView, layout, activity, 0) as () -> Unit, 28)
            }
        }

        @JvmStatic
        fun saveRules(activity: ParentRulesActivity, view: TextView, saveAction: RulesSaveAction, list: ArrayList<View>, week: DayOfWeek?, form: ManualRuleForm, followDaily: Boolean) {
            if (activity.saving) return
            view.visibility = View.GONE
            val rules: ManualRuleForm? = if (followDaily) {
                null
            } else {
                try {
                    saveAction.invoke() as ManualRuleForm
                } catch (exception: IllegalArgumentException) {
                    view.text = exception.message ?: ""
                    view.visibility = View.VISIBLE
                    return
                }
            }
            activity.hideKeyboard()
            // Set before the coroutine is launched, so a second tap during the save returns at the
            // first line.
            activity.saving = true
            for (obj in list) {
                (obj as Button).isEnabled = false
            }
            // RulesSaver runs on the activity's lifecycleScope and receives the buttons and error
            // view to work with.
            Coroutines.launch(activity.lifecycleScope, null, null, { RulesSaver(activity, list, rules, week, form, followDaily, view).save() }, 3)
        }

        @JvmStatic
        fun readIntField(edit: EditText, str: String, i: Int): Int {
            val value = edit.text.toString().trim().toIntOrNull()
            if (value == null || value < i) throw IllegalArgumentException("「$str」请输入不小于 $i 的整数")
            return value
        }

        @JvmStatic
        fun updateCustomInput(text: EditText, list: List<Int>, i: Int) {
            text.isEnabled = i == list[1]
            ((text.parent as View).parent as View).alpha = if (text.isEnabled) 1f else 0.5f
        }

        @JvmStatic
        fun applyMode(activity: ParentRulesActivity, layout: LinearLayout) {
            activity.daily.visibility = if (activity.weeklyMode) View.GONE else View.VISIBLE
            activity.weekly.visibility = if (activity.weeklyMode) View.VISIBLE else View.GONE
            if (activity.weeklyMode) {
                activity.showWeekList()
            } else {
                activity.selectedDay = null
                activity.setFooter(layout)
            }
            activity.scroll.scrollTo(0, 0)
        }

        @JvmStatic
        fun updateTimeWindowsButton(layout: LinearLayout, list: List<TimeWindow>) {
            val viewWithTag = layout.findViewWithTag<Button>("time-windows")
            viewWithTag.text = if (list.isEmpty()) "全天不可玩 · 编辑时段" else list.joinToString("、", transform = TimeWindowLabel.INSTANCE)
        }
    }
}
