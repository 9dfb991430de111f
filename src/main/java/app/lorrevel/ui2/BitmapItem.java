package app.lorrevel.ui2;

import android.graphics.Bitmap;

/**
 * An image part of a feedback reply; the bitmap is null when the image could not be decoded.
 */
public final class BitmapItem implements MarkerState {
    public final Bitmap bitmap;

    public BitmapItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
