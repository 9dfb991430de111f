/*
 * Defines five shared ToneColors pairs, each a 600 shade with a lighter shade from ColorPalette,
 * and exposes them again under names for what they signal.
 */
package app.lorrevel.ui2;

public abstract class CategoryPresets {
    public static final ToneColors presetA = new ToneColors(ColorPalette.indigo600, ColorPalette.indigo50);
    public static final ToneColors presetB = new ToneColors(ColorPalette.green600, ColorPalette.green50);
    /**
     * Amber pairs with amber100, where the other four presets use their 50 shade.
     */
    public static final ToneColors presetC = new ToneColors(ColorPalette.amber600, ColorPalette.amber100);
    public static final ToneColors presetD = new ToneColors(ColorPalette.rose600, ColorPalette.rose50);
    public static final ToneColors presetE = new ToneColors(ColorPalette.slate600, ColorPalette.slate50);

    // The same pairs named by what they signal, for messages, status rows, chips and badges.
    public static final ToneColors info = presetA;
    /**
     * Each alias holds the very same instance as its preset, so == between a preset and its alias
     * is true.
     */
    public static final ToneColors success = presetB;
    public static final ToneColors warning = presetC;
    public static final ToneColors error = presetD;
    public static final ToneColors neutral = presetE;
}
