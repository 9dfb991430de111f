/*
 * Holds one shared colour filter with saturation set to zero, which draws anything it is applied
 * to in grayscale.
 */
package app.lorrevel.ui2;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public abstract class GrayscaleFilter {
    public static final ColorMatrixColorFilter grayscaleFilter;

    static {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        grayscaleFilter = new ColorMatrixColorFilter(matrix);
    }
}
