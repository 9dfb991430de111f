package app.widget;

import android.util.Property;

import androidx.appcompat.widget.SwitchCompat;

/**
 * SwitchCompat's THUMB_POS (private in appcompat): lets property animators drive the switch's thumb
 * position as a Float. Made of public API, it can only tell and set the two ends.
 */
public final class ThumbPositionProperty extends Property {
    @Override
    public final Object get(Object obj) {
        // SwitchCompat keeps the thumb position package-private; at rest it is 1 when checked, else 0.
        return ((SwitchCompat) obj).isChecked() ? 1.0f : 0.0f;
    }

    @Override
    public final void set(Object obj, Object obj2) {
        // setThumbPosition is package-private too, so the nearer end is set through the checked state.
        ((SwitchCompat) obj).setChecked((Float) obj2 >= 0.5f);
    }

    public ThumbPositionProperty(Class type, String name) {
        super(type, name);
    }
}
