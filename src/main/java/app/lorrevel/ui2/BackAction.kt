package app.lorrevel.ui2

/** What the back key does first on the open scratchpad, before it closes the pad (an open option menu). */
fun interface BackAction {
    fun perform()
}
