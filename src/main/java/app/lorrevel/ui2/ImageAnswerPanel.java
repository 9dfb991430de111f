/*
 * Builds a horizontal row of three buttons under a given LinearLayout for attaching an image
 * answer: an add button, a camera button, and a remove button that starts hidden. Each click goes
 * through a ClickDispatcher wrapping a DeferredAction2 numbered 0, 1 or 2. setImageUrl stores the
 * URL, updates the add button's label and the remove button's visibility, then calls onChanged.
 * close marks the panel closed, dismisses any dialog and forgets the URL.
 */
package app.lorrevel.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zilvbaoapp.android.R;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ImageAnswerPanel {
    public final Function0 onChanged;
    public final Function2 onDelete;
    public final Context context;
    /**
     * Set to true by close; nothing in this class resets it.
     */
    public boolean closed;
    public String imageUrl;
    public final TextView removeButton;
    public final TextView addImageButton;
    public final boolean removable;
    public final Function0 onPick;
    /**
     * Dismissed and dropped by close.
     */
    public Dialog dialog;

    public ImageAnswerPanel(
            final LinearLayout linearLayout,
            final boolean removable,
            final Function0 onPick,
            final Function0 onChanged,
            final Function2 onDelete) {
        this.removable = removable;
        this.onPick = onPick;
        this.onChanged = onChanged;
        this.onDelete = onDelete;
        this.context = linearLayout.getContext();
        this.removeButton = new TextView(context);
        this.addImageButton = new TextView(context);
        final LinearLayout array = new LinearLayout(context);
        // Orientation 0 is horizontal, and gravity 16 centers children vertically.
        array.setOrientation(0);
        array.setGravity(16);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        final LinearLayout.LayoutParams layout_PARAMS = new LinearLayout.LayoutParams(-1, -2);
        layout_PARAMS.topMargin = this.dp(14);
        linearLayout.addView(array, layout_PARAMS);
        this.styleButton(this.addImageButton, "\u6dfb\u52a0\u56fe\u7247\u7b54\u6848", R.drawable.qg_ic_image, new DeferredAction2(this, 0));
        // Width 0 with weight 1 lets the add button take all the width the other two buttons
        // leave.
        array.addView(this.addImageButton, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final TextView textView = new TextView(this.context);
        this.styleButton(textView, "\u62cd\u7167", R.drawable.qg_ic_camera, new DeferredAction2(this, 1));
        final ViewGroup.MarginLayoutParams cameraParams = new LinearLayout.LayoutParams(-2, -2);
        cameraParams.setMarginStart(this.dp(8));
        array.addView(textView, cameraParams);
        this.styleButton(this.removeButton, "\u79fb\u9664", null, new DeferredAction2(this, 2));
        // Visibility 8 is GONE, so the remove button takes no space until setImageUrl shows it.
        this.removeButton.setVisibility(8);
        final ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        marginLayoutParams.setMarginStart(this.dp(8));
        array.addView(this.removeButton, marginLayoutParams);
    }

    public final void close() {
        this.closed = true;
        final Dialog dialog = this.dialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.dialog = null;
        this.imageUrl = null;
    }

    /**
     * Converts dp to pixels by multiplying by the display density and truncating; for example, 14
     * dp at density 2.75 gives 38.5, cast to 38.
     */
    public final int dp(final int n) {
        return (int)(n * this.context.getResources().getDisplayMetrics().density);
    }

    public final void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
        String s;
        // A null URL restores the add label and hides remove (8 = GONE); any non-null URL switches
        // the label and shows remove (0 = VISIBLE).
        if (imageUrl == null) {
            s = "\u6dfb\u52a0\u56fe\u7247\u7b54\u6848";
        } else {
            s = "\u5df2\u6dfb\u52a0\u56fe\u7247 \u00b7 \u66f4\u6362";
        }
        this.addImageButton.setText(s);
        final TextView removeButton = this.removeButton;
        int i;
        if (imageUrl == null) {
            i = 8;
        } else {
            i = 0;
        }
        removeButton.setVisibility(i);
        // onChanged runs on every call, including when the URL is cleared to null.
        this.onChanged.invoke();
    }

    /**
     * Gives a button the shared look: centered 13sp text (gravity 17), at least 48 dp tall, a
     * rounded white background with a dashed outline, and an optional tinted 16 dp start icon.
     */
    public final void styleButton(final TextView textView, final String text, final Integer n, final Function0 function0) {
        textView.setText(text);
        textView.setGravity(17);
        textView.setTextSize(13.0f);
        textView.setMinHeight(this.dp(48));
        textView.setTextColor(ColorPalette.textPrimary);
        textView.setPadding(this.dp(10), this.dp(4), this.dp(10), this.dp(4));
        final GradientDrawable background = new GradientDrawable();
        background.setCornerRadius((float)this.dp(12));
        background.setColor(-1);
        // The stroke is at least 1 pixel wide: at density 0.75, dp(1) truncates to 0 and is raised
        // to 1, so the outline still draws.
        final int dp = this.dp(1);
        int n2;
        if (dp >= 1) {
            n2 = dp;
        } else {
            n2 = 1;
        }
        // The last two arguments are a 4 dp dash and a 3 dp gap, which make the outline dashed.
        background.setStroke(n2, ColorPalette.outline, (float)this.dp(4), (float)this.dp(3));
        textView.setBackground(background);
        if (n != null) {
            final Drawable drawable = textView.getContext().getDrawable(n.intValue());
            Drawable mutate;
            if (drawable != null) {
                // mutate gives this button its own drawable state, so the tint does not change
                // other drawables loaded from the same resource.
                mutate = drawable.mutate();
            }
            else {
                mutate = null;
            }
            if (mutate != null) {
                mutate.setTint(ColorPalette.accent);
            }
            if (mutate != null) {
                // Bounds must be set by hand because setCompoundDrawablesRelative draws with the
                // drawable's current bounds, unlike the WithIntrinsicBounds variant.
                mutate.setBounds(0, 0, this.dp(16), this.dp(16));
            }
            textView.setCompoundDrawablesRelative(mutate, null, null, null);
            textView.setCompoundDrawablePadding(this.dp(5));
        }
        textView.setFocusable(true);
        textView.setOnClickListener(new ClickDispatcher(3, this, function0));
    }
}
