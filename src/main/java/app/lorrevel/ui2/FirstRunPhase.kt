package app.lorrevel.ui2

/**
 * Steps of the first-run guide on the child home, in order. The gate store keeps the name under
 * "firstRunPhase"; LorreVel.setFirstRunPhase moves from one step to the next.
 */
enum class FirstRunPhase {
    INTRO,
    ACCOUNT,
    SETUP,
    HOME_HINTS,
}
