package quiz

import app.lorrevel.ui2.formatMinutes

/** Minutes of the day as the rules screen shows them, e.g. 605 as "10:05" (Dialogs.formatMinutes). */
object TimeFormat {
    @JvmStatic
    fun format(minutes: Int): String = formatMinutes(minutes)
}
