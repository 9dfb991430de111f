package common

import app.lorrevel.ui2.Candidate as CandidateRow
import app.lorrevel.ui2.HeadingItem
import app.lorrevel.ui2.ManagedApplication
import app.lorrevel.ui2.Selected as SelectedRow
import app.lorrevel.ui2.TextInfo

/**
 * One row of the managed-app list: a heading (HeadingItem), a notice (TextInfo), a strip of
 * selected apps (Selected) or an app that can be added (Candidate). The companion builds each row
 * under the name the list code uses for it.
 */
interface AppSelectionItem {
    companion object {
        fun Title(text: String): AppSelectionItem = HeadingItem(text)

        fun Notice(text: String): AppSelectionItem = TextInfo(text)

        fun Selected(apps: List<ManagedApplication>): AppSelectionItem = SelectedRow(apps)

        fun Candidate(app: ManagedApplication, detail: String): AppSelectionItem = CandidateRow(app, detail)
    }
}
