/*
 * Routes the hardware back key inside this frame to its ScratchpadHost. First the image preview
 * overlay is given a chance to close, then a configured BackAction runs, and otherwise the
 * scratchpad is hidden. Every other key goes through the normal dispatch.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import kotlin.jvm.internal.Intrinsics;

public final class BackKeyFrameLayout extends FrameLayout {
    public final ScratchpadHost backHandler;

    public BackKeyFrameLayout(Context context, ScratchpadHost tutorRepository) {
        super(context);
        this.backHandler = tutorRepository;
    }

    @Override // android.view.ViewGroup, android.view.View
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        Intrinsics.checkNotNullParameter(keyEvent, "event");
        // Key code 4 is KeyEvent.KEYCODE_BACK.
        if (keyEvent.getKeyCode() != 4) {
            return super.dispatchKeyEvent(keyEvent);
        }
        // Work happens only on the release (ACTION_UP, value 1) and only when the gesture was not
        // canceled, so one back press triggers one action.
        if (keyEvent.getAction() == 1 && !keyEvent.isCanceled()) {
            ScratchpadHost tutorRepository = this.backHandler;
            if (!((ImagePreviewOverlay) tutorRepository.state).dismiss()) {
                BackAction backAction = (BackAction) tutorRepository.config;
                if (backAction != null) {
                    backAction.perform();
                    return true;
                }
                tutorRepository.hideScratchpad();
            }
        }
        // Back is reported as handled on the press as well as on the release, which keeps the back
        // event from reaching any other handler.
        return true;
    }
}
