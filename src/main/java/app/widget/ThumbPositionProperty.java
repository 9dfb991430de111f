package app.widget;

import android.util.Property;

/**
 * Lets property animators drive SwitchThumb's thumb position as a Float, with writes going through
 * setThumbPosition.
 */
public final class ThumbPositionProperty extends Property {
    @Override
    public final Object get(Object obj) {
        return ((SwitchThumb) obj).thumbPosition;
    }

    @Override
    public final void set(Object obj, Object obj2) {
        ((SwitchThumb) obj).setThumbPosition((Float) obj2);
    }

    public ThumbPositionProperty(Class type, String name) {
        super(type, name);
    }
}
