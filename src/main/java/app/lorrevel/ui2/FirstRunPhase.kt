package app.lorrevel.ui2

/** The first-run guide's phases, stored by name under "firstRunPhase". */
enum class FirstRunPhase {
    INTRO,
    ACCOUNT,
    SETUP,
    HOME_HINTS,
}
