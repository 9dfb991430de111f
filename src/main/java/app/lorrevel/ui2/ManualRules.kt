package app.lorrevel.ui2

import java.time.DayOfWeek
import org.json.JSONObject

/**
 * The manual rules: the daily play windows and, per weekday name, overrides of the windows and of
 * single settings ({"MONDAY": {"windows": [[480, 1200]], "settings": {...}}}). Instances are not
 * changed; every with-call returns a new one. The first commit holds this logic in AiClient's
 * (windows, overrides) form, which these members hand on to.
 */
class ManualRules(
    @JvmField val defaultWindows: Any?,
    @JvmField val dayOverrides: Any?,
) {
    private val rules get() = AiClient(defaultWindows, dayOverrides)

    fun toJson(): JSONObject = rules.toJson()

    fun settingsFor(base: GateSettings, day: DayOfWeek?): GateSettings = rules.settingsFor(base, day)

    fun windowsFor(day: DayOfWeek): List<*> = rules.windowsFor(day)

    fun withDayOverride(day: DayOfWeek, base: GateSettings, saved: ManualRuleForm, form: ManualRuleForm): ManualRules =
        of(rules.withDayForm(day, base, saved, form))

    fun withSchedule(schedule: WeekSchedule): ManualRules = of(rules.withSchedule(schedule))

    private fun of(client: AiClient) = ManualRules(client.first, client.second)
}
