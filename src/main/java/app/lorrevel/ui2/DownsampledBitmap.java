/*
 * Decodes an image file at a reduced size in two passes. The first pass reads only the dimensions,
 * and the second decodes pixels with the chosen power-of-two sample size. Preview mode uses a
 * smaller size limit.
 */
package app.lorrevel.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class DownsampledBitmap {
    public final Bitmap bitmap;
    public final String path;
    public final int sampleSize;

    public DownsampledBitmap(File file, boolean preview) {
        this.path = file.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.path, options);
        // With inJustDecodeBounds set, no pixels are loaded. Non-positive dimensions mean the file
        // could not be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IllegalArgumentException("图片无法读取");
        }
        options.inSampleSize = 1;
        int maxWidth = preview ? 540 : 1600;
        int maxHeight = preview ? 800 : 2400;
        while (true) {
            int outWidth = options.outWidth;
            int currentSample = options.inSampleSize;
            // The sample doubles until both divided dimensions fit. For example, 4000x3000 with
            // the 1600x2400 limit stops at 4 (1000x750), and the 540x800 preview limit stops at 8
            // (500x375).
            if (outWidth / currentSample <= maxWidth && options.outHeight / currentSample <= maxHeight) {
                break;
            }
            options.inSampleSize *= 2;
        }
        int chosenSample = options.inSampleSize;
        this.sampleSize = chosenSample;
        // Fresh options are used, so this pass decodes pixels instead of bounds only.
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = chosenSample;
        Bitmap bitmapDecodeFile = BitmapFactory.decodeFile(this.path, options2);
        if (bitmapDecodeFile == null) {
            throw new IllegalStateException("图片无法读取");
        }
        this.bitmap = bitmapDecodeFile;
    }
}
