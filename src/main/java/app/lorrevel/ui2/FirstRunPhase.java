package app.lorrevel.ui2;

/**
 * Steps of the first-run guide, stored in the gate state under the constant's name: the intro,
 * the parent account, control setup, then the hints on the home screen.
 */
public enum FirstRunPhase {
    INTRO,
    ACCOUNT,
    SETUP,
    HOME_HINTS,
}
