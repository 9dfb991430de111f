package app.widget;

import java.lang.ref.WeakReference;

public final class WeakAnimationCallback extends i0.h {
    
    /**
     * Held weakly so a pending animation callback does not keep the switch alive. Both callbacks
     * refresh it only if it still exists.
     */
    public final WeakReference targetRef;
    
    public WeakAnimationCallback(SwitchThumb switchThumb) {
        this.targetRef = new WeakReference<>(switchThumb);
    }
    
    @Override
    public final void a() {
        SwitchThumb switchThumb = (SwitchThumb) this.targetRef.get();
        if (switchThumb != null) {
            switchThumb.refresh();
        }
    }
    
    @Override
    public final void b() {
        SwitchThumb switchThumb = (SwitchThumb) this.targetRef.get();
        if (switchThumb != null) {
            switchThumb.refresh();
        }
    }
}
