/*
 * Teardown action for an overlay attached to container; kind comes from the constructor used: 0
 * for a ScratchpadHost, 1 for a ScratchView with a BackKeyFrameLayout. Both variants detach the
 * overlay, set view's accessibility importance back to the value given at construction and move
 * focus to focusView.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 撤下浮层，恢复原视图的无障碍重要性并把焦点交回。
public final class RemoveOverlayAction implements Function0 {
    public final int kind;
    public final Object owner;
    public final FrameLayout container;
    public final View view;
    public final int importance;
    public final View focusView;
    public final FrameLayout overlay;

    /**
     * Kind 0 variant; overlay is the panel to remove.
     */
    public RemoveOverlayAction(ScratchpadHost owner, FrameLayout container, FrameLayout overlay, View view, int importance, View focusView) {
        kind = 0;
        this.owner = owner;
        this.container = container;
        this.overlay = overlay;
        this.view = view;
        this.importance = importance;
        this.focusView = focusView;
    }

    /**
     * Kind 1 variant; the overlay and container arguments come in the reverse order of the other
     * constructor.
     */
    public RemoveOverlayAction(ScratchView owner, BackKeyFrameLayout overlay, FrameLayout container, View view, int importance, View focusView) {
        kind = 1;
        this.owner = owner;
        this.overlay = overlay;
        this.container = container;
        this.view = view;
        this.importance = importance;
        this.focusView = focusView;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    ((ScratchpadHost) owner).client = null;
                    FrameLayout panel = (FrameLayout) overlay;
                    container.removeView(panel);
                    view.setImportantForAccessibility(importance);
                    // Focus is requested even when focusView is not shown.
                    focusView.requestFocus();
                    return Unit.INSTANCE;
                }
            default:
                ScratchView scratchView = (ScratchView) owner;
                BackKeyFrameLayout layout = (BackKeyFrameLayout) overlay;
                // The scratch content is cleared and any running animation on the layout is
                // canceled before removal, so neither outlives the detached view.
                scratchView.clear();
                layout.animate().cancel();
                container.removeView(layout);
                view.setImportantForAccessibility(importance);
                View focus = focusView;
                // Focus is requested only when the view is visible, since a hidden view cannot
                // take focus.
                if (focus.isShown()) {
                    focus.requestFocus();
                }
                return Unit.INSTANCE;
        }
    }

}
