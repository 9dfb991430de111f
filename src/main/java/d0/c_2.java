package d0;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window-insets listeners that capture nothing; kind picks the one that runs. The only caller is
 * ImagePreviewOverlay, which installs kind 4 on the full-screen preview layer.
 */
public final class c_2 implements OnApplyWindowInsetsListener {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 4: {
                // The preview layer covers the whole window, so it pads itself by the system bars
                // and the display cutout; its close button, pinned top-end, then stays clear of
                // the status bar and the notch. The insets are passed on unconsumed, as the
                // app's other inset listeners do.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            }
            default:
                throw new IllegalArgumentException("Unknown insets listener kind " + this.kind);
        }
    }
}
