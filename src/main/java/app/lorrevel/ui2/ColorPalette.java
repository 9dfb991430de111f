/*
 * Defines opaque colour constants as packed ARGB ints built with Color.rgb. They are grouped as
 * numbered shades, a set of system-style hues with darker and lighter variants, and role colours
 * for text, icons, accent, surfaces and lines. Many role colours repeat a shade's exact RGB values
 * instead of referring to that shade's field.
 */
package app.lorrevel.ui2;

import android.graphics.Color;

/**
 * Holds static fields only and is abstract, so it cannot be instantiated directly; callers read
 * its constants.
 */
public abstract class ColorPalette {
    /**
     * Color.rgb fixes alpha at 255 and packs the value as 0xAARRGGBB, so every constant here is
     * fully opaque; for example, indigo50 is 0xFFEEF0FF.
     */
    public static final int indigo50 = Color.rgb(238, 240, 255);
    public static final int indigo600 = Color.rgb(79, 70, 229);
    public static final int indigo700 = Color.rgb(67, 56, 202);
    public static final int rose600 = Color.rgb(225, 29, 72);
    public static final int rose50 = Color.rgb(255, 228, 233);
    public static final int green600 = Color.rgb(22, 163, 74);
    public static final int green50 = Color.rgb(220, 252, 231);
    public static final int amber600 = Color.rgb(217, 119, 6);
    public static final int amber100 = Color.rgb(254, 243, 199);

    /**
     * systemGray6 is the lighter of the pair; handle repeats systemGray5's values (211, 216, 228).
     */
    public static final int systemGray6 = Color.rgb(233, 236, 243);
    public static final int systemGray5 = Color.rgb(211, 216, 228);

    /**
     * surfaceMuted repeats slate50's values, outline repeats slate200's, textSecondary and icon
     * repeat slate500's, textDisabled repeats slate400's, and body and labelColor repeat
     * slate700's.
     */
    public static final int slate900 = Color.rgb(15, 23, 42);
    public static final int slate700 = Color.rgb(51, 61, 82);
    public static final int slate600 = Color.rgb(71, 85, 105);
    public static final int slate500 = Color.rgb(107, 116, 138);
    public static final int slate400 = Color.rgb(156, 163, 182);
    public static final int slate200 = Color.rgb(229, 232, 240);
    public static final int slate100 = Color.rgb(244, 245, 249);
    public static final int slate50 = Color.rgb(241, 243, 247);
    public static final int violet = Color.rgb(139, 92, 246);


    /**
     * orange (255, 149, 0) and systemOrange (255, 149, 10) differ only in blue, so one cannot
     * stand in for the other where colours must match exactly.
     */
    public static final int peach = Color.rgb(255, 240, 219);
    public static final int orange = Color.rgb(255, 149, 0);
    public static final int orangeDark = Color.rgb(224, 112, 0);
    public static final int warmBackground = Color.rgb(255, 246, 232);

    /**
     * The Dark and Light variants below are separate literal values; none is computed from these
     * bases.
     */
    public static final int systemBlue = Color.rgb(10, 132, 255);
    public static final int systemIndigo = Color.rgb(94, 92, 230);
    public static final int systemOrange = Color.rgb(255, 149, 10);
    public static final int systemGreen = Color.rgb(48, 199, 89);
    public static final int systemGray = Color.rgb(142, 142, 147);
    public static final int systemPurple = Color.rgb(175, 82, 222);

    public static final int systemBlueDark = Color.rgb(61, 123, 255);
    public static final int systemIndigoDark = Color.rgb(41, 92, 214);
    public static final int systemGreenLight = Color.rgb(43, 196, 107);
    public static final int systemGreenDark = Color.rgb(30, 158, 84);

    /**
     * indigoDark holds the same values as indigo700 (67, 56, 202).
     */
    public static final int indigo500 = Color.rgb(99, 102, 241);
    public static final int indigoDark = Color.rgb(67, 56, 202);

    // Colours named by their use. Text and icons take the slate greys, the accent is indigo.
    public static final int textPrimary = Color.rgb(15, 23, 42);
    /**
     * The role colours copy the shade values as literals, so changing a shade such as slate500
     * does not change textSecondary or icon; each copy must be updated by hand.
     */
    public static final int textSecondary = Color.rgb(107, 116, 138);
    public static final int textDisabled = Color.rgb(156, 163, 182);
    public static final int title = Color.rgb(15, 23, 42);
    public static final int body = Color.rgb(51, 61, 82);
    public static final int labelColor = Color.rgb(51, 61, 82);
    public static final int icon = Color.rgb(107, 116, 138);
    /**
     * accent and accentSoft equal indigo600 and indigo50, and warning equals amber600 (217, 119,
     * 6).
     */
    public static final int accent = Color.rgb(79, 70, 229);
    public static final int accentSoft = Color.rgb(238, 240, 255);
    public static final int warning = Color.rgb(217, 119, 6);
    /**
     * Opaque white, 0xFFFFFFFF.
     */
    public static final int surface = Color.rgb(255, 255, 255);
    public static final int surfaceMuted = Color.rgb(241, 243, 247);
    public static final int outline = Color.rgb(229, 232, 240);
    public static final int divider = Color.rgb(236, 238, 243);
    public static final int handle = Color.rgb(211, 216, 228);

    static {
        Color.rgb(237, 233, 254);
        Color.rgb(255, 69, 58);
        Color.rgb(48, 176, 199);
        Color.rgb(255, 55, 95);
    }
}
