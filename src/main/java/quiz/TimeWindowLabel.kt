package quiz

import app.lorrevel.ui2.MonitoringLabelRef
import app.lorrevel.ui2.TimeWindow

/** A play window's label, from its start and end (the TimeWindow::label reference, MonitoringLabelRef). */
object TimeWindowLabel {
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val INSTANCE: (TimeWindow) -> CharSequence = MonitoringLabelRef.LABEL as (TimeWindow) -> CharSequence
}
