/*
 * Handles clicks for three screens, and the constructor used decides which one: toggling the
 * permission checklist, opening a quiz image in a viewer, or building the settings dialog for a
 * quiz mode. The mode dialog reads that mode's settings and adds only the inputs the mode uses. It
 * then passes every input, any of which may be null, to SubmitClickListener. That listener is
 * attached to the positive button, so each press goes through it.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import app.lorrevel.ui2.UnlockMode as PlayCondition

class DialogClickHandler : View.OnClickListener {
    /**
     * Selects the branch in onClick. The four untyped fields below hold different objects for each
     * constructor and are cast back in onClick, so each constructor's assignments must match the
     * casts in its branch.
     */
    val kind: Int
    val owner: Any
    val host: KeyEvent.Callback
    val mode: Any
    val title: Any

    constructor(activity: PermissionSetupActivity, host: LinearLayout, title: ImageView, mode: LinearLayout) {
        this.kind = 0
        this.owner = activity
        this.host = host
        this.title = title
        this.mode = mode
    }

    constructor(activity: QuizActivity, quizActivity: QuizActivity, row: LinearLayout, image: DownsampledBitmap) {
        this.kind = 1
        this.owner = activity
        this.mode = quizActivity
        this.host = row
        this.title = image
    }

    constructor(dialog: AlertDialog, host: QuizHomeActivity, mode: String, title: String) {
        this.kind = 2
        this.owner = dialog
        this.host = host
        this.mode = mode
        this.title = title
    }

    override fun onClick(it: View) {
        when (kind) {
            1 -> {
                val activity = this.owner as QuizActivity
                val quizActivity = this.mode as QuizActivity
                val row = this.host as LinearLayout
                val image = this.title as DownsampledBitmap
                val content = activity.findViewById<FrameLayout>(android.R.id.content)
                // Throws if the activity has no content frame; the viewer is placed over that
                // frame and anchored at the row's parent.
                quizActivity.imageViewer.show(content!!, row.parent as View, image, quizActivity.window)
            }
            2 -> {
                val dialog = this.owner as AlertDialog
                val host = this.host as QuizHomeActivity
                val mode = this.mode as String
                val title = this.title as String
                // The chooser dialog closes first, and the settings dialog built below takes its
                // place.
                dialog.dismiss()
                val settings = host.session.settingsForMode(mode)
                val rewardMinutes = settings.rewardMinutes
                val dailyLimit = settings.dailyLimit
                val span = LinearLayout(host)
                span.orientation = LinearLayout.VERTICAL
                span.setPadding(host.dp(20), host.dp(8), host.dp(20), host.dp(12))
                val quizLambda = ScrollView(host)
                quizLambda.addView(span)
                val newCondition = PlayCondition.NEW
                val elements = listOf(newCondition, PlayCondition.ALL)
                if (mode == "earn") {
                    // Earn mode always shows this switch as on and disabled, and its result is not
                    // kept.
                    GateActivityBase.addSwitch(host, span, "允许孩子提前答题", true).isEnabled = false
                }
                val spinner2: Spinner? = if (mode == "earn") {
                    val list = ArrayList<String>(elements.size)
                    for (next in elements) {
                        list.add(next.label)
                    }
                    // Starts on the first option only when playUnlock is NEW, otherwise on ALL;
                    // other modes get no spinner and pass null.
                    host.addSpinner(span, "可玩条件", list, if (settings.playUnlock == newCondition) 0 else 1, monitor.TextMapper(24) as (Int) -> Unit)
                } else {
                    null
                }
                val insertIndex = if (mode == "earn") {
                    // A negative daily limit is shown as 0; modes other than earn and play get no
                    // limit input and pass null.
                    host.addNumberInput(if (dailyLimit < 0) 0 else dailyLimit, span, "初始总时长", "min")
                } else {
                    if (mode == "play") host.addNumberInput(if (dailyLimit < 0) 0 else dailyLimit, span, "每日总可玩时长", "min") else null
                }
                val intervalInput: EditText? = if (mode == "play") {
                    val value = settings.interval
                    host.addNumberInput(if (value < 0) 0 else value, span, "App 中答题间隔时间", "min")
                } else {
                    null
                }
                val roundSizeIndex = if (mode == "play") {
                    host.addNumberInput(settings.roundSize, span, "每轮出题数量", "题")
                } else {
                    null
                }
                val deferSwitch = if (mode == "play") {
                    GateActivityBase.addSwitch(host, span, "允许稍后答题", settings.allowDeferredAnswers)
                } else {
                    null
                }
                // The deferral count sits in a section tied to the defer switch, so it exists only
                // in play mode.
                val deferralsInput: EditText? = if (deferSwitch != null) {
                    host.addBodyText(span, "孩子可先玩一会儿，在下一轮答题时补答。", 13, ColorPalette.slate500)
                    val section = host.addCheckableSection(span, deferSwitch)
                    host.addNumberInput(settings.dailyDeferrals, section, "可延迟次数（每日）", "次")
                } else {
                    null
                }
                // Each mode gets its own save task, and any mode besides earn and play falls back
                // to an ActionCallable over the settings.
                val saveAction: () -> Any?
                if (mode == "earn") {
                    val rewardInput = host.addNumberInput(rewardMinutes, span, "每答对一题奖励时长", "min")
                    saveAction = GateTask(settings, host, rewardInput)
                } else if (mode == "play") {
                    val rewardSwitch = GateActivityBase.addSwitch(host, span, "答对奖励", settings.rewardEnabled)
                    val section = host.addCheckableSection(span, rewardSwitch)
                    val streakInput = host.addNumberInput(settings.rewardStreak, section, "每连续答对", "道")
                    val rewardModes = listOf("none", "delay", "extend")
                    val indexOfFirst = rewardModes.indexOf(settings.rewardMode)
                    // An unknown rewardMode makes indexOf return -1, which is clamped to 0 so the
                    // spinner starts on its first option.
                    val i = Math.max(indexOfFirst, 0)
                    val spinnerSlot = LinearLayout(host)
                    spinnerSlot.orientation = LinearLayout.VERTICAL
                    val rewardSpinner = host.addSpinner(section, "奖励", listOf("无", "延后下次出题", "延长总时长"), i, VisibilitySetter(spinnerSlot, 1) as (Int) -> Unit)
                    section.addView(spinnerSlot)
                    // 8 is View.GONE and 0 is View.VISIBLE, so the reward-minutes slot shows only
                    // when a reward mode is chosen. For example, rewardMode "extend" gives index 2
                    // and a visible slot, and later changes go through VisibilitySetter.
                    spinnerSlot.visibility = if (i == 0) 8 else 0
                    val rewardMinutesInput = host.addNumberInput(rewardMinutes, spinnerSlot, "奖励时长", "min")
                    saveAction = PlayRewardTask(rewardSwitch, settings, rewardModes, rewardSpinner, host, streakInput, rewardMinutesInput)
                } else {
                    saveAction = d1.ActionCallable(16, settings)
                }

                // Study mode has no penalty section, so penaltyTask is null only in that mode.
                val penaltyTask: QuizLambda? = if (mode == "study") {
                    null
                } else {
                    val penaltySwitch = GateActivityBase.addSwitch(host, span, "答错处置", settings.penaltyEnabled)
                    val section = host.addCheckableSection(span, penaltySwitch)
                    val retriesInput = host.addNumberInput(settings.allowedMistakes, section, "每题允许重试次数", "次")
                    val penaltyModes = listOf("none", "fixed", "deduct")
                    val v = settings.penaltyMode
                    // "accumulate" is shown as the fixed ban option
                    val pm = if (v == "accumulate") "fixed" else v
                    // With penaltyMode "accumulate", pm becomes "fixed" and the index is 1, so
                    // only the ban-minutes slot is visible. "deduct" gives 2 and shows only the
                    // reduction slot, and any unknown value gives 0 and keeps both hidden.
                    val i = Math.max(penaltyModes.indexOf(pm), 0)
                    val penaltySlot = LinearLayout(host)
                    penaltySlot.orientation = LinearLayout.VERTICAL
                    val reductionSlot = LinearLayout(host)
                    reductionSlot.orientation = LinearLayout.VERTICAL
                    val penaltySpinner = host.addSpinner(section, "超出次数后惩罚", listOf("无", "禁玩一段时间", "减少总时长"), i, VisibilityUpdater(penaltySlot, reductionSlot, 1) as (Int) -> Unit)
                    section.addView(penaltySlot)
                    section.addView(reductionSlot)
                    val penaltyMinutesInput = host.addNumberInput(settings.penaltyMinutes, penaltySlot, "禁玩时长", "min")
                    val reductionInput = host.addNumberInput(settings.penaltyDeductMinutes, reductionSlot, "减少时长", "min")
                    penaltySlot.visibility = if (i == 1) 0 else 8
                    reductionSlot.visibility = if (i == 2) 0 else 8
                    QuizLambda(penaltySwitch, penaltyModes, penaltySpinner, host, retriesInput, penaltyMinutesInput, settings, reductionInput)
                }
                if (mode == "study") {
                    host.addBodyText(span, "可直接答题；管控应用全天不可用，免管控应用仍可用。", 14, ColorPalette.slate500)
                }
                // Created empty and hidden, then handed to SubmitClickListener.
                val errorText = host.addBodyText(span, "", 14, ColorPalette.rose600)
                errorText.visibility = View.GONE
                // Both buttons get null listeners here, and the positive one is rewired after
                // show(), because its button view exists only once the dialog is shown.
                val create = AlertDialog.Builder(host).setTitle(title).setView(quizLambda).setNegativeButton("\u53d6\u6d88", null as DialogInterface.OnClickListener?).setPositiveButton("\u542f\u7528", null as DialogInterface.OnClickListener?).show()!!
                host.styleDialogButtons(create)
                // -1 is DialogInterface.BUTTON_POSITIVE. Setting the view's own listener replaces
                // the dialog's default handling, so a press does not close the dialog by itself.
                val button = create.getButton(-1)
                val submitListener = SubmitClickListener(errorText, host, saveAction, spinner2, settings, insertIndex, intervalInput, roundSizeIndex, deferSwitch, deferralsInput, penaltyTask, mode, button, elements, create, title)
                button.setOnClickListener(submitListener)
            }
            else -> {
                // Reached for the permission-setup constructor: the flag is flipped first, and the
                // new value decides whether the checklist expands or collapses.
                val activity = this.owner as PermissionSetupActivity
                activity.checklistOpen = !activity.checklistOpen
                PermissionSetupActivity.setChecklistExpanded(this.host as LinearLayout, this.title as ImageView, this.mode as LinearLayout, activity.checklistOpen)
            }
        }
    }
}
