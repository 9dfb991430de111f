package app.lorrevel.ui2

import android.view.View

/** The quiz screen showing today's bank, if any; redrawn when a family command changed the bank. */
object QuizUiState {
    @JvmField
    @Volatile
    var refreshScope: View? = null
}
