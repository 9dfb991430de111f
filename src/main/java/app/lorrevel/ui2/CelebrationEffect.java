/*
 * Lists four celebration effect kinds; the constant order sets each ordinal() value.
 */
package app.lorrevel.ui2;

public enum CelebrationEffect {
    CONFETTI,
    STREAMERS,
    FIREWORK,
    SOFT_CROSS
}
