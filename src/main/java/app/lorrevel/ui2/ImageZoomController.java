/*
 * Adds pinch, gesture and accessibility zoom to an ImageView drawn through an image matrix. scale,
 * offsetX and offsetY are the shared state. Gesture listeners and the accessibility action call
 * zoomAt, which updates that state and then calls applyMatrix. applyMatrix fits the drawable to
 * the view, multiplies by scale, and centres or adjusts the offsets before setting the matrix.
 * showBitmap installs a new image and applies the current state to it.
 */
package app.lorrevel.ui2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import cn.zilvbaoapp.android.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ImageZoomController {
    public final ImageView imageView;
    public final Matrix matrix;
    public float offsetX;
    public float offsetY;
    public float scale;
    public boolean scaling;
    public float touchX;
    public float touchY;

    public ImageZoomController(ImageView imageView) {
        this.imageView = imageView;
        this.matrix = new Matrix();
        this.scale = 1.0f;
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(imageView.getContext(), new ZoomGestureListener(this));
        // Double-tap-and-drag does not zoom through this detector.
        scaleGestureDetector.setQuickScaleEnabled(false);
        GestureDetector gestureDetector = new GestureDetector(imageView.getContext(), new ImageGestureListener(this));
        imageView.addOnLayoutChangeListener(new LayoutSyncListener(1, this));
        String label = imageView.getContext().getString(R.string.lorrevel_image_preview_zoom);
        // The accessibility action zooms in around the centre, or back out when already zoomed.
        androidx.core.view.accessibility.AccessibilityViewCommand command = (view, arguments) -> {
            // The focus and target points are both the view centre, so the centre stays put while
            // scaling. For example, at scale 1 it zooms to 2.5, and at any scale above 1 it
            // returns to 1.
            float centerX = imageView.getWidth() / 2.0f;
            float centerY = imageView.getHeight() / 2.0f;
            zoomAt(this.scale > 1.0f ? 1.0f : 2.5f, centerX, centerY, centerX, centerY);
            return true;
        };
        // Reuse the id of an action already carrying this label, else take the first unused custom action id.
        // At most the first 32 ids are tried; when no id is free, no accessibility action is added.
        // An action with the same id is dropped first, so the new one replaces it rather than
        // being added twice.
        androidx.core.view.ViewCompat.addAccessibilityAction(imageView, label, command);
        // One touch listener feeds both detectors.
        this.imageView.setOnTouchListener(new TouchGestureListener(this, gestureDetector, scaleGestureDetector));
    }

    public final void applyMatrix() {
        Drawable drawable = this.imageView.getDrawable();
        // Nothing is done without a drawable or before the view has a non-zero size.
        if (drawable == null) {
            return;
        }
        float width = this.imageView.getWidth();
        float height = this.imageView.getHeight();
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        // The fit scale is the smaller of the width and height ratios, so the whole image fits,
        // then it is multiplied by the zoom. For example, a 1000x500 view with a 500x500 image
        // gives min(2, 1) = 1, and at scale 2 that becomes 2.
        float min = Math.min(width / drawable.getIntrinsicWidth(), height / drawable.getIntrinsicHeight()) * this.scale;
        float f = width - (drawable.getIntrinsicWidth() * min);
        // An image no wider than the view is centred: a 500 px wide image in a 1000 px view gets
        // offset 250. Otherwise the stored offset goes to i0.k_2.r with the overflow f, which is
        // then negative, and 0.
        float clampedX = drawable.getIntrinsicWidth() * min <= width ? f / 2.0f : i0.k_2.r(this.offsetX, f, 0.0f);
        // The offset is written back so the next zoom or pan starts from the adjusted value.
        this.offsetX = clampedX;
        float f2 = height - (drawable.getIntrinsicHeight() * min);
        float clampedY = drawable.getIntrinsicHeight() * min <= height ? f2 / 2.0f : i0.k_2.r(this.offsetY, f2, 0.0f);
        this.offsetY = clampedY;
        // Scale first, then translate, so the offsets are in view pixels.
        this.matrix.setScale(min, min);
        this.matrix.postTranslate(clampedX, clampedY);
        this.imageView.setImageMatrix(this.matrix);
    }

    public final void showBitmap(Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Resources resources = this.imageView.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        BitmapDrawable bitmapDrawable = new BitmapDrawable(resources, bitmap);
        bitmapDrawable.setFilterBitmap(true);
        // -1 is opaque white, so transparent parts of the bitmap show white; filtering smooths
        // scaled pixels.
        this.imageView.setImageDrawable(new LayerDrawable(new Drawable[]{new ColorDrawable(-1), bitmapDrawable}));
        applyMatrix();
    }

    public final void zoomAt(float f, float f2, float f3, float f4, float f5) {
        // The requested scale is passed to i0.k_2.r with 1.0f and 6.0f.
        float clampedScale = i0.k_2.r(f, 1.0f, 6.0f);
        float f6 = clampedScale / this.scale;
        // The offset is scaled about focus (f2, f3) by the ratio of new to old scale, then shifted
        // by (f4, f5). With equal focus and shift points, the image point there stays put: offset
        // 0, focus 100 and ratio 2 give (0 - 100) * 2 + 100 = -100, and -100 + 2 * 100 = 100.
        this.offsetX = ((this.offsetX - f2) * f6) + f4;
        this.offsetY = ((this.offsetY - f3) * f6) + f5;
        this.scale = clampedScale;
        applyMatrix();
    }
}
