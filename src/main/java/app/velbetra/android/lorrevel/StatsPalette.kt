package app.velbetra.android.lorrevel

import app.lorrevel.ui2.ColorPalette

/** The stats page names the shared palette colours in upper case. */
object StatsPalette {
    @JvmField val AMBER_600 = ColorPalette.amber600
    @JvmField val BORDER = ColorPalette.outline
    @JvmField val GREEN_50 = ColorPalette.green50
    @JvmField val GREEN_600 = ColorPalette.green600
    @JvmField val INDIGO_50 = ColorPalette.indigo50
    @JvmField val INDIGO_600 = ColorPalette.indigo600
    @JvmField val ORANGE_DARK = ColorPalette.orangeDark
    @JvmField val PEACH = ColorPalette.peach
    @JvmField val SLATE_400 = ColorPalette.slate400
    @JvmField val SLATE_50 = ColorPalette.slate50
    @JvmField val SLATE_500 = ColorPalette.slate500
    @JvmField val SLATE_700 = ColorPalette.slate700
    @JvmField val SLATE_900 = ColorPalette.slate900
    @JvmField val SYSTEM_BLUE = ColorPalette.systemBlue
    @JvmField val VIOLET = ColorPalette.violet
}
