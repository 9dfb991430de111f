/*
 * Applies window insets to the AI tutor sheet. It records whether the IME is visible in a
 * BooleanRef it shares with the caller, pads the view by the system insets, and then asks
 * AiTutorPanel to lay out the sheet again.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class InsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {
    /**
     * This ref is shared with the code that created the listener, so the IME state written here
     * can be read there and by updateSheetLayout.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef imeVisible;
    public final LinearLayout container;
    public final FrameLayout frame;
    public final AiTutorPanel screen;
    public final List views;

    public InsetsListener(FrameLayout frameLayout, LinearLayout linearLayout, List list, kotlin.jvm.internal.Ref.BooleanRef imeVisibleRef, AiTutorPanel aiTutorPanel) {
        this.imeVisible = imeVisibleRef;
        this.frame = frameLayout;
        this.screen = aiTutorPanel;
        this.views = list;
        this.container = linearLayout;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(view, "view");
        androidx.core.view.WindowInsetsCompat insetsImpl = windowInsets;
        // Written before the layout call, so updateSheetLayout always sees the visibility for the
        // current insets pass.
        this.imeVisible.element = insetsImpl.isVisible(8);
        androidx.core.graphics.Insets systemInsets = insetsImpl.getInsets(655);
        Intrinsics.checkNotNullExpressionValue(systemInsets, "getInsets(...)");
        // The view is padded by the combined insets of type mask 655, so content is kept out of
        // those areas; each new dispatch replaces the previous padding.
        view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
        AiTutorPanel.updateSheetLayout(this.frame, this.container, this.views, this.imeVisible, this.screen);
        // The insets are returned as they came in, not consumed, so child views still receive
        // them.
        return windowInsets;
    }
}
