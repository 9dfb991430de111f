package quiz

/** The rules screen names the play-unlock condition from this package. */
typealias UnlockMode = app.lorrevel.ui2.UnlockMode
