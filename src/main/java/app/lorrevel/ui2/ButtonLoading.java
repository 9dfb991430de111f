/*
 * Switches a Button between a loading look and its earlier look, keeping the earlier compound
 * drawables and background in weak-keyed maps between the two calls. setLoading(true) stores the
 * originals and shows a white spinner on a grey rounded background. setLoading(false) restores
 * whatever was stored and re-enables the button.
 */
package app.lorrevel.ui2;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.WeakHashMap;
import kotlin.jvm.internal.Intrinsics;

public abstract class ButtonLoading {
    // Original backgrounds of buttons currently showing the loading state
    public static final WeakHashMap backgroundCache = new WeakHashMap();
    // Original compound drawables of buttons currently showing the loading state
    private static final WeakHashMap iconCache = new WeakHashMap();

    /**
     * In both branches, any animated start drawable, such as the spinner from an earlier call, is
     * stopped first.
     */
    public static final void setLoading(Button button, boolean loading) {
        Intrinsics.checkNotNullParameter(button, "<this>");
        Drawable[] drawables = button.getCompoundDrawablesRelative();
        Drawable current = drawables.length == 0 ? null : drawables[0];
        Animatable running = current instanceof Animatable ? (Animatable) current : null;
        if (running != null) {
            running.stop();
        }
        int size = 1;
        WeakHashMap cache = backgroundCache;
        if (loading) {
            // putIfAbsent keeps the first stored originals, so calling with true twice does not
            // overwrite them with the loading drawables.
            iconCache.putIfAbsent(button, drawables);
            Drawable background = button.getBackground();
            if (background != null) {
                cache.putIfAbsent(button, background);
            }
            GradientDrawable loadingBackground = new GradientDrawable();
            loadingBackground.setColor(Color.rgb(177, 183, 196));
            loadingBackground.setCornerRadius(14 * button.getResources().getDisplayMetrics().density);
            button.setBackground(loadingBackground);
            // The spinner size is 18dp in pixels, with a minimum of 1. Density 2.0 gives 36, while
            // a density small enough to round to 0 keeps the default of 1.
            int scaled = (int) (18 * button.getResources().getDisplayMetrics().density);
            if (scaled >= 1) {
                size = scaled;
            }
            // The indeterminate drawable is taken from a throwaway small ProgressBar and mutated,
            // so tinting it does not change state shared with other drawables.
            Drawable mutate = new ProgressBar(button.getContext(), null, android.R.attr.progressBarStyleSmall)
                    .getIndeterminateDrawable().mutate();
            Intrinsics.checkNotNullExpressionValue(mutate, "mutate(...)");
            mutate.setTint(-1);
            mutate.setBounds(0, 0, size, size);
            button.setCompoundDrawablesRelative(mutate, null, null, null);
            button.setCompoundDrawablePadding((int) (8 * button.getResources().getDisplayMetrics().density));
            // Disabling blocks further taps while loading. Alpha is forced to 1 so the button is
            // not shown faded.
            button.setEnabled(false);
            button.setAlpha(1.0f);
            if (mutate instanceof Animatable) {
                ((Animatable) mutate).start();
            }
            return;
        }
        Drawable[] icons = (Drawable[]) iconCache.remove(button);
        // When nothing was stored, all four compound drawables are cleared.
        if (icons != null) {
            button.setCompoundDrawablesRelative(icons[0], icons[1], icons[2], icons[3]);
        } else {
            button.setCompoundDrawablesRelative(null, null, null, null);
        }
        Drawable saved = (Drawable) cache.remove(button);
        // The background is put back only if one was stored for this button.
        if (saved != null) {
            button.setBackground(saved);
        }
        button.setEnabled(true);
        button.setAlpha(1.0f);
    }
}
