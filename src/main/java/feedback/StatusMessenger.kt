package feedback

/** Shows a one-line status to the user, such as the progress of an update check. */
fun interface StatusMessenger {
    fun show(message: String)
}
