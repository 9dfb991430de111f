/*
 * Returning true consumes the key. Kind 0 serves an ImagePreviewOverlay and any other value a
 * LorreVelOverlay, with target cast on each event.
 */
package app.lorrevel.ui2;

import android.view.KeyEvent;
import android.view.View;

// 0：返回键抬起时关闭预览；其他：拦截返回键，非铃声/通话模式下也拦截音量键。
public final class KeyEventFilter implements View.OnKeyListener {
    public final int kind;
    public final Object target;

    public KeyEventFilter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 0:
                {
                    ImagePreviewOverlay preview = (ImagePreviewOverlay) target;
                    // Back (4) is consumed on both down and up, so no other handler sees it; only
                    // an up event (action 1) that was not canceled dismisses.
                    if (keyCode == 4) {
                        if (event.getAction() == 1 && !event.isCanceled()) {
                            preview.dismiss();
                        }
                        return true;
                    }
                    return false;
                }
            default:
                {
                    LorreVelOverlay overlay = (LorreVelOverlay) target;
                    if (keyCode == 4) {
                        return true;
                    }
                    // Volume up, down and mute (24, 25, 164) are swallowed unless the audio mode
                    // is ringtone (1), in call (2) or in communication (3), so volume keys keep
                    // working while ringing and during calls.
                    if (keyCode == 24 || keyCode == 25 || keyCode == 164) {
                        int mode = overlay.getAudioManager().getMode();
                        if (mode != 2 && mode != 3 && mode != 1) {
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
        }
    }
}
