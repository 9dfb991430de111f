/*
 * An ImageButton that applies toolbarNavigationButtonStyle and keeps background and image tint in
 * step with the view. Its context is wrapped with TintContextWrapper before construction.
 * BackgroundTintHelper handles the background, and an ImageHelper in its tint role handles the
 * image. Each image setter runs the platform setter first and then reapplies the image tint, and
 * drawableStateChanged reapplies both tints. The support tint setters create a TintInfo on first
 * use, and levelSet decides whether a new drawable keeps its own level.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.ThemeUtils;
import androidx.appcompat.widget.TintContextWrapper;
import androidx.appcompat.widget.TintInfo;

import cn.zilvbaoapp.android.R;

public final class TintImageButton extends ImageButton {
    public final BackgroundTintHelper backgroundHelper;
    public final ImageHelper imageHelper;
    /**
     * Set by the first setImageLevel call; from then on, setImageDrawable no longer restores a new
     * drawable's own level.
     */
    public boolean levelSet = false;

    public TintImageButton(Context context) {
        // The wrapping happens in a static helper because the super call must be the first
        // statement.
        super(checkedContext(context), null, R.attr.toolbarNavigationButtonStyle);
        ThemeUtils.checkAppCompatTheme(this, getContext());
        BackgroundTintHelper backgroundTintHelper = new BackgroundTintHelper(this);
        this.backgroundHelper = backgroundTintHelper;
        // Background and image attributes are read from the style only, as no AttributeSet is
        // passed.
        backgroundTintHelper.loadFromAttributes(null, R.attr.toolbarNavigationButtonStyle);
        ImageHelper imageHelper = new ImageHelper(this);
        this.imageHelper = imageHelper;
        imageHelper.applyAttributes(R.attr.toolbarNavigationButtonStyle);
    }

    // Checks the context before the view itself is constructed.
    private static Context checkedContext(Context context) {
        return TintContextWrapper.wrap(context);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        // The null checks matter because the ImageButton constructor can call overridden methods
        // before these final fields are assigned.
        if (backgroundTintHelper != null) {
            backgroundTintHelper.applyBackgroundTint();
        }
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper != null) {
            imageHelper.applyImageTint();
        }
    }

    public ColorStateList getSupportBackgroundTintList() {
        TintInfo tintInfo;
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        // Returns null when no background tint has been set.
        if (backgroundTintHelper == null || (tintInfo = backgroundTintHelper.tintInfo) == null) {
            return null;
        }
        return tintInfo.mTintList;
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        TintInfo tintInfo;
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper == null || (tintInfo = backgroundTintHelper.tintInfo) == null) {
            return null;
        }
        return tintInfo.mTintMode;
    }

    public ColorStateList getSupportImageTintList() {
        TintInfo tintInfo;
        ImageHelper imageHelper = this.imageHelper;
        // Null until setSupportImageTintList or setSupportImageTintMode creates the TintInfo.
        if (imageHelper == null || (tintInfo = (TintInfo) imageHelper.tintInfo) == null) {
            return null;
        }
        return tintInfo.mTintList;
    }

    public PorterDuff.Mode getSupportImageTintMode() {
        TintInfo tintInfo;
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper == null || (tintInfo = (TintInfo) imageHelper.tintInfo) == null) {
            return null;
        }
        return tintInfo.mTintMode;
    }

    @Override
    public final boolean hasOverlappingRendering() {
        ImageHelper imageHelper = this.imageHelper;
        // With a RippleDrawable background this reports no overlapping rendering; otherwise the
        // platform default applies.
        if (!(((ImageView) imageHelper.target).getBackground() instanceof RippleDrawable)) {
            return super.hasOverlappingRendering();
        }
        return false;
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onBackgroundDrawableChanged();
        }
    }

    @Override
    public void setBackgroundResource(int i) {
        super.setBackgroundResource(i);
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.onBackgroundResourceChanged(i);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper != null) {
            imageHelper.applyImageTint();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        ImageHelper imageHelper = this.imageHelper;
        // Records the incoming drawable's own level before super installs it, then puts that level
        // back afterwards in case super changed it. A drawable at level 5 thus stays at 5, unless
        // setImageLevel has been called on this view.
        if (imageHelper != null && drawable != null && !this.levelSet) {
            imageHelper.drawableLevel = drawable.getLevel();
        }
        super.setImageDrawable(drawable);
        if (imageHelper != null) {
            imageHelper.applyImageTint();
            if (this.levelSet) {
                return;
            }
            ImageView imageView = (ImageView) imageHelper.target;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setLevel(imageHelper.drawableLevel);
            }
        }
    }

    @Override
    public void setImageLevel(int i) {
        super.setImageLevel(i);
        this.levelSet = true;
    }

    @Override
    public void setImageResource(int i) {
        ImageHelper imageHelper = this.imageHelper;
        // target is this button, so the setImageDrawable call runs this class's override,
        // including its level handling. A resource id of 0 clears the image.
        ImageView imageView = (ImageView) imageHelper.target;
        if (i != 0) {
            Drawable loadDrawable = a.a_2.p(imageView.getContext(), i);
            if (loadDrawable != null) {
                DrawableUtils.stripTint(loadDrawable);
            }
            imageView.setImageDrawable(loadDrawable);
        } else {
            imageView.setImageDrawable(null);
        }
        imageHelper.applyImageTint();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper != null) {
            imageHelper.applyImageTint();
        }
    }

    public void setSupportBackgroundTintList(ColorStateList colorStateList) {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setTintList(colorStateList);
        }
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        BackgroundTintHelper backgroundTintHelper = this.backgroundHelper;
        if (backgroundTintHelper != null) {
            backgroundTintHelper.setTintMode(mode);
        }
    }

    public void setSupportImageTintList(ColorStateList colorStateList) {
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper != null) {
            // The TintInfo is created on first use. mHasTintList marks the list as set, and the
            // tint is applied at once.
            if ((TintInfo) imageHelper.tintInfo == null) {
                imageHelper.tintInfo = new TintInfo();
            }
            TintInfo tintInfo = (TintInfo) imageHelper.tintInfo;
            tintInfo.mTintList = colorStateList;
            tintInfo.mHasTintList = true;
            imageHelper.applyImageTint();
        }
    }

    public void setSupportImageTintMode(PorterDuff.Mode mode) {
        ImageHelper imageHelper = this.imageHelper;
        if (imageHelper != null) {
            // Same lazy creation as for the tint list; mHasTintMode marks the mode as set before
            // the tint is reapplied.
            if ((TintInfo) imageHelper.tintInfo == null) {
                imageHelper.tintInfo = new TintInfo();
            }
            TintInfo tintInfo = (TintInfo) imageHelper.tintInfo;
            tintInfo.mTintMode = mode;
            tintInfo.mHasTintMode = true;
            imageHelper.applyImageTint();
        }
    }
}
