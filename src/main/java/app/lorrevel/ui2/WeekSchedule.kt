package app.lorrevel.ui2

import org.json.JSONArray
import java.time.DayOfWeek

/**
 * Play windows for each weekday. A day without its own windows may be played all day. withDay
 * sorts a day's windows by start and joins windows that overlap or touch, so equal schedules
 * compare equal however they were entered; an empty list means the day cannot be played.
 */
class WeekSchedule private constructor(private val days: Map<DayOfWeek, List<TimeWindow>>) {

    fun windowsFor(day: DayOfWeek): List<TimeWindow> = days[day] ?: listOf(TimeWindow.ALL_DAY)

    fun withDay(day: DayOfWeek, windows: List<*>): WeekSchedule {
        val sorted = windows.map { it as TimeWindow }.sortedWith(compareBy({ it.start }, { it.end }))
        val joined = ArrayList<TimeWindow>(sorted.size)
        for (window in sorted) {
            val last = joined.lastOrNull()
            if (last != null && window.start <= last.end) {
                joined[joined.size - 1] = TimeWindow(last.start, maxOf(last.end, window.end))
            } else {
                joined.add(window)
            }
        }
        return WeekSchedule(days + (day to joined))
    }

    // RuleMerger and the play-window dialog call these under their own names.
    fun slotsFor(day: DayOfWeek): List<TimeWindow> = windowsFor(day)

    fun withSlots(day: DayOfWeek, windows: List<*>): WeekSchedule = withDay(day, windows)

    fun build(day: DayOfWeek, windows: List<*>): WeekSchedule = withDay(day, windows)

    fun resolve(day: DayOfWeek): List<TimeWindow> = windowsFor(day)

    /** Seven entries, Monday first, each an array of [start, end] minute pairs. */
    fun toJson(): JSONArray = JSONArray(DayOfWeek.values().map { windowsFor(it).toJsonPairs() })

    override fun equals(other: Any?): Boolean =
        other is WeekSchedule && DayOfWeek.values().all { windowsFor(it) == other.windowsFor(it) }

    override fun hashCode(): Int = DayOfWeek.values().map { windowsFor(it) }.hashCode()

    override fun toString(): String = "WeekSchedule(" + DayOfWeek.values().joinToString { "$it=${windowsFor(it)}" } + ")"

    companion object {
        /** No day has windows of its own, so every day may be played all day. */
        @JvmField
        val EMPTY = WeekSchedule(emptyMap())

        /**
         * Used when a stored schedule cannot be read. It keeps the default of EMPTY: every day
         * may be played all day until the parent sets windows again.
         */
        @JvmField
        val FALLBACK = WeekSchedule(emptyMap())

        /** The play-window dialog builds its windows on this empty schedule. */
        @JvmField
        val INSTANCE = EMPTY

        /** Reads the array written by toJson; a bad window throws with TimeWindow's message. */
        @JvmStatic
        fun fromJson(array: JSONArray): WeekSchedule {
            require(array.length() == 7) { "可用时段需要 7 天的数据" }
            var schedule = EMPTY
            for (day in DayOfWeek.values()) {
                schedule = schedule.withDay(day, LorreVelHelper.parseDailyWindows(array.getJSONArray(day.value - 1)))
            }
            return schedule
        }
    }
}
