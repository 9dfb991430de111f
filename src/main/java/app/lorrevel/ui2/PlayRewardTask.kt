package app.lorrevel.ui2

import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import app.velbetra.android.lorrevel.QuizHomeActivity

/**
 * Reads play mode's reward inputs into a copy of [settings]: the switch, the streak, the reward
 * kind picked in [rewardSpinner] (an index into [rewardModes]) and the minutes. A number that does
 * not parse throws IllegalArgumentException with the message shown to the parent.
 */
class PlayRewardTask(
    private val rewardSwitch: SwitchCompat,
    private val settings: GateSettings,
    private val rewardModes: List<String>,
    private val rewardSpinner: Spinner,
    private val activity: QuizHomeActivity,
    private val streakInput: EditText,
    private val minutesInput: EditText,
) : () -> Any? {
    override fun invoke(): Any? = settings.copy(
        rewardEnabled = rewardSwitch.isChecked,
        rewardStreak = QuizHomeActivity.parseIntInput(streakInput),
        rewardMode = rewardModes[rewardSpinner.selectedItemPosition],
        rewardMinutes = QuizHomeActivity.parseIntInput(minutesInput),
    )
}
