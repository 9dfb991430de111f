package app.lorrevel.ui2

import java.time.DayOfWeek
import org.json.JSONObject

/**
 * The manual rules: the daily play windows and, per weekday name, overrides of the windows and of
 * single settings ({"MONDAY": {"windows": [[480, 1200]], "settings": {...}}}). Instances are not
 * changed; every with-call returns a new one.
 */
class ManualRules(
    @JvmField val defaultWindows: Any?,
    @JvmField val dayOverrides: Any?,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("dailyWindows", (defaultWindows as List<TimeWindow>).toJsonPairs())
            .put("weekdays", dayOverrides as JSONObject)

    fun settingsFor(base: GateSettings, day: DayOfWeek?): GateSettings {
        if (day == null) return base
        val overrides = (dayOverrides as JSONObject).optJSONObject(day.name)?.optJSONObject("settings") ?: return base
        val merged = base.toJson()
        // Override keys replace base keys one by one. Keys absent from the override keep their
        // base values.
        for (key in overrides.keys()) {
            merged.put(key, overrides.get(key))
        }
        return parseGateSettings(merged)
    }

    fun windowsFor(day: DayOfWeek): List<*> {
        val windows = (dayOverrides as JSONObject).optJSONObject(day.name)?.optJSONArray("windows")
        if (windows != null) {
            return LorreVelHelper.parseDailyWindows(windows)
        }
        return defaultWindows as List<*>
    }

    fun withDayOverride(day: DayOfWeek, base: GateSettings, saved: ManualRuleForm, form: ManualRuleForm): ManualRules {
        val dailyWindows = defaultWindows as List<*>
        // The copy through a string leaves this instance's overrides untouched; a new instance is
        // returned.
        val weekdays = JSONObject((dayOverrides as JSONObject).toString())
        val dayOverrides = weekdays.optJSONObject(day.name) ?: JSONObject()
        val baseSettings = base.toJson()
        val savedSettings = saved.settings.toJson()
        val formSettings = form.settings
        formSettings.validate()
        val edited = formSettings.toJson()
        val changedKeys = edited.keys().asSequence()
            .filter(JsonFieldsDiffer(edited, savedSettings, 1) as (String) -> Boolean)
            .toCollection(LinkedHashSet())
        val settings = dayOverrides.optJSONObject("settings") ?: JSONObject()
        // A mode and its switch are always stored together.
        for ((modeKey, enabledKey) in listOf("penaltyMode" to "penaltyEnabled", "rewardMode" to "rewardEnabled")) {
            if (!changedKeys.contains(modeKey) && !changedKeys.contains(enabledKey)) continue
            changedKeys.remove(modeKey)
            changedKeys.remove(enabledKey)
            // A mode and its switch both equal to the base are dropped together, so the day
            // inherits them again.
            if (edited.get(modeKey) == baseSettings.get(modeKey) && edited.get(enabledKey) == baseSettings.get(enabledKey)) {
                settings.remove(modeKey)
                settings.remove(enabledKey)
                continue
            }
            settings.put(modeKey, edited.get(modeKey)).put(enabledKey, edited.get(enabledKey))
        }
        for (key in changedKeys) {
            // Values equal to the base are removed rather than stored, so later base changes reach
            // this day.
            if (edited.get(key) == baseSettings.get(key)) {
                settings.remove(key)
                continue
            }
            settings.put(key, edited.get(key))
        }
        if (settings.length() == 0) {
            dayOverrides.remove("settings")
        } else {
            dayOverrides.put("settings", settings)
        }
        val windows = WeekSchedule.EMPTY.withDay(DayOfWeek.MONDAY, form.windows).windowsFor(DayOfWeek.MONDAY)
        if (windows != saved.windows) {
            // Windows equal to the daily windows are dropped, so the day follows the daily
            // windows.
            if (windows == dailyWindows) {
                dayOverrides.remove("windows")
            } else {
                dayOverrides.put("windows", (windows as List<TimeWindow>).toJsonPairs())
            }
        }
        // A day with no overrides left is removed entirely.
        if (dayOverrides.length() == 0) {
            weekdays.remove(day.name)
        } else {
            weekdays.put(day.name, dayOverrides)
        }
        return ManualRules(dailyWindows, weekdays)
    }

    fun withSchedule(schedule: WeekSchedule): ManualRules {
        val dailyWindows = defaultWindows as List<*>
        val weekdays = JSONObject((dayOverrides as JSONObject).toString())
        for (day in DayOfWeek.values()) {
            val windows = schedule.windowsFor(day)
            // Days already matching are skipped, so their stored entries stay as they are.
            if (windows == windowsFor(day)) continue
            val dayOverrides = weekdays.optJSONObject(day.name) ?: JSONObject()
            if (windows == dailyWindows) {
                dayOverrides.remove("windows")
            } else {
                dayOverrides.put("windows", (windows as List<TimeWindow>).toJsonPairs())
            }
            if (dayOverrides.length() > 0) {
                weekdays.put(day.name, dayOverrides)
            } else {
                weekdays.remove(day.name)
            }
        }
        return ManualRules(dailyWindows, weekdays)
    }
}
