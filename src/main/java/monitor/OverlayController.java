/*
 * Shows a brief non-touchable text banner at the top of the screen as an accessibility overlay and
 * tracks which package it covers. show replaces any visible banner, attaches a new one and
 * schedules hideOverlay three seconds later; hide and the timer both go through hideOverlay, which
 * clears the state. covers and isCurrentWindow let callers tell whether the banner is up over a
 * package or whether a window id belongs to the banner.
 */
package monitor;

import android.accessibilityservice.AccessibilityService;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import a.a_2;

//虚拟窗口
public final class OverlayController {
    public final AccessibilityService service;
    public final WindowManager windowManager;
    /**
     * A single shared instance, so removeCallbacks in hideOverlay cancels exactly the timer posted
     * by show.
     */
    public final Runnable hideRunnable = this::hideOverlay;
    public TextView overlayView;
    public String pendingText;
    /**
     * The package the overlay was shown over; null while hidden.
     */
    public String shownPackage;
    public int windowId = -1;

    public OverlayController(AccessibilityService s) {
        this.service = s;
        this.windowManager = s.getSystemService(WindowManager.class);
    }

    //隐藏显示框
    public final void hideOverlay() {
        View view = this.overlayView;
        if (view != null) {
            // Fields are cleared before removal, so a second call, such as the timer firing after
            // hide, finds no view and does nothing.
            this.overlayView = null;
            this.pendingText = null;
            this.shownPackage = null;
            view.removeCallbacks(this.hideRunnable);
            // Only an attached view is removed; a removal error is passed to a_2.k instead of
            // propagating.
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
            // Only non-negative ids are stored, and hideOverlay does not reset windowId, so the
            // last seen id stays in place after the banner is gone.
            if (info.getWindowId() >= 0) {
                this.windowId = info.getWindowId();
            }
            info.recycle();
        }
        // Negative ids never match, including the initial -1.
        if (id < 0 || id != this.windowId) {
            return false;
        }
        return true;
    }

    /**
     * Shows a small note over packageName for three seconds, as an accessibility overlay.
     */
    public final kotlin.Unit show(String packageName) {
        hideOverlay();
        TextView view = new TextView(this.service);
        view.setText("自律宝正在守护");
        view.setPadding(24, 12, 24, 12);
        view.setBackgroundColor(0xCC000000);
        view.setTextColor(0xFFFFFFFF);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        try {
            this.windowManager.addView(view, params);
        } catch (RuntimeException error) {
            return kotlin.Unit.INSTANCE;
        }
        this.overlayView = view;
        this.shownPackage = packageName;
        view.postDelayed(this.hideRunnable, 3000L);
        return kotlin.Unit.INSTANCE;
    }

    public final kotlin.Unit hide() {
        hideOverlay();
        return kotlin.Unit.INSTANCE;
    }

    /**
     * True while the overlay is up over packageName.
     */
    public final boolean covers(String packageName) {
        return this.overlayView != null && packageName != null && packageName.equals(this.shownPackage);
    }
}
