package app.widget;

import androidx.appcompat.widget.SwitchCompat;
import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.WeakReference;

/**
 * SwitchCompat's EmojiCompatInitCallback (package-private in appcompat): once EmojiCompat has
 * loaded, or failed to, the switch's on and off texts are processed again.
 */
public final class WeakAnimationCallback extends EmojiCompat.InitCallback {
    
    /**
     * Held weakly so a pending animation callback does not keep the switch alive. Both callbacks
     * refresh it only if it still exists.
     */
    public final WeakReference targetRef;
    
    public WeakAnimationCallback(SwitchCompat switchThumb) {
        this.targetRef = new WeakReference<>(switchThumb);
    }
    
    @Override
    public final void onInitialized() {
        SwitchCompat switchThumb = (SwitchCompat) this.targetRef.get();
        if (switchThumb != null) {
            // Setting the on and off texts again runs them through EmojiCompat and relayouts.
            switchThumb.setTextOn(switchThumb.getTextOn());
            switchThumb.setTextOff(switchThumb.getTextOff());
        }
    }
    
    @Override
    public final void onFailed(Throwable throwable) {
        SwitchCompat switchThumb = (SwitchCompat) this.targetRef.get();
        if (switchThumb != null) {
            switchThumb.setTextOn(switchThumb.getTextOn());
            switchThumb.setTextOff(switchThumb.getTextOff());
        }
    }
}
