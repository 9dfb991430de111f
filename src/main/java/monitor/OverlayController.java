package monitor;

import android.accessibilityservice.AccessibilityService;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import a.a_2;

//虚拟窗口
public final class OverlayController {
    public final AccessibilityService service;
    public final WindowManager windowManager;
    public final AccountOperation hideRunnable = new AccountOperation(0, this);
    public TextView overlayView;
    public String pendingText;
    /**
     * Last window id reported by the overlay's node info; -1 until one is seen.
     */
    public int windowId = -1;

    public OverlayController(AccessibilityService s) {
        this.service = s;
        this.windowManager = s.getSystemService(WindowManager.class);
    }

    //隐藏显示框
    public final void hideOverlay() {
        View view = this.overlayView;
        if (view != null) {
            // Fields are cleared before removal, so a throw from removeViewImmediate still leaves
            // the controller holding no overlay.
            this.overlayView = null;
            this.pendingText = null;
            view.removeCallbacks(this.hideRunnable);
            // Only an attached view is removed from the window manager.
            if (view.isAttachedToWindow()) {
                try {
                    this.windowManager.removeViewImmediate(view);
                } catch (Throwable error) {
                    a_2.k(error);
                }
            }
        }
    }

    //是否当前窗口
    public final boolean isCurrentWindow(int id) {
        AccessibilityNodeInfo info;
        View view = this.overlayView;
        if (view != null) {
            info = view.createAccessibilityNodeInfo();
        } else {
            info = null;
        }
        if (info != null) {
            // A negative id is ignored, so the cached id survives while the overlay has no window.
            if (info.getWindowId() >= 0) {
                this.windowId = info.getWindowId();
            }
            info.recycle();
        }
        // Negative ids never match, even while windowId is still -1.
        if (id < 0 || id != this.windowId) {
            return false;
        }
        return true;
    }
}
