package app.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.TintInfo;

/**
 * appcompat's ResourceManagerInternal.tintDrawable, which appcompat keeps package-private: sets
 * the colour filter of a TintInfo, for the given drawable state, on a drawable.
 */
public final class DrawableTintApplier {
    private DrawableTintApplier() {
    }

    public static void applyTint(Drawable drawable, TintInfo tint, int[] state) {
        int[] drawableState = drawable.getState();
        if (androidx.appcompat.widget.DrawableUtils.canSafelyMutateDrawable(drawable)
                && drawable.mutate() != drawable) {
            Log.d("ResourceManagerInternal", "Mutated drawable is not the same instance as the input.");
            return;
        }
        // A stateful LayerDrawable is reset so that its layers take up the state again.
        if (drawable instanceof LayerDrawable && drawable.isStateful()) {
            drawable.setState(new int[0]);
            drawable.setState(drawableState);
        }
        if (tint.mHasTintList || tint.mHasTintMode) {
            ColorStateList tintList = tint.mHasTintList ? tint.mTintList : null;
            PorterDuff.Mode tintMode = tint.mHasTintMode ? tint.mTintMode : PorterDuff.Mode.SRC_IN;
            drawable.setColorFilter(tintList == null || tintMode == null ? null
                    : ResourceManagerInternal.getPorterDuffColorFilter(tintList.getColorForState(state, 0), tintMode));
        } else {
            drawable.clearColorFilter();
        }
        if (Build.VERSION.SDK_INT <= 23) {
            drawable.invalidateSelf();
        }
    }
}
