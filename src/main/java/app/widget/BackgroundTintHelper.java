package app.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;
import androidx.appcompat.widget.TintInfo;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.view.ViewCompat;

/**
 * appcompat's AppCompatBackgroundHelper, which appcompat keeps package-private, made of public
 * API: the view's backgroundTint attributes go to the framework background tint, and a tint set
 * through setTintList or setTintMode is kept in tintInfo and applied to each background. (The
 * internal tint that appcompat looks up for its own background resources is left out.)
 */
public final class BackgroundTintHelper {
    public final View view;
    public TintInfo tintInfo;

    public BackgroundTintHelper(View view) {
        this.view = view;
    }

    public final void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(view.getContext(), attrs, R.styleable.ViewBackgroundHelper, defStyleAttr, 0);
        ViewCompat.saveAttributeDataForStyleable(view, view.getContext(), R.styleable.ViewBackgroundHelper, attrs, a.getWrappedTypeArray(), defStyleAttr, 0);
        try {
            if (a.hasValue(R.styleable.ViewBackgroundHelper_backgroundTint)) {
                ViewCompat.setBackgroundTintList(view, a.getColorStateList(R.styleable.ViewBackgroundHelper_backgroundTint));
            }
            if (a.hasValue(R.styleable.ViewBackgroundHelper_backgroundTintMode)) {
                ViewCompat.setBackgroundTintMode(view, DrawableUtils.parseTintMode(a.getInt(R.styleable.ViewBackgroundHelper_backgroundTintMode, -1), null));
            }
        } finally {
            a.recycle();
        }
    }

    public final void onBackgroundDrawableChanged() {
        applyBackgroundTint();
    }

    public final void onBackgroundResourceChanged(int resId) {
        applyBackgroundTint();
    }

    public final void setTintList(ColorStateList tintList) {
        if (this.tintInfo == null) {
            this.tintInfo = new TintInfo();
        }
        this.tintInfo.mTintList = tintList;
        this.tintInfo.mHasTintList = true;
        applyBackgroundTint();
    }

    public final void setTintMode(PorterDuff.Mode mode) {
        if (this.tintInfo == null) {
            this.tintInfo = new TintInfo();
        }
        this.tintInfo.mTintMode = mode;
        this.tintInfo.mHasTintMode = true;
        applyBackgroundTint();
    }

    public final void applyBackgroundTint() {
        Drawable background = view.getBackground();
        if (background != null && this.tintInfo != null) {
            DrawableTintApplier.applyTint(background, this.tintInfo, view.getDrawableState());
        }
    }
}
