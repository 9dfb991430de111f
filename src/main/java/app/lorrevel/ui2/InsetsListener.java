package app.lorrevel.ui2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

public final class InsetsListener implements d0.k_2 {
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

    @Override // d0.k_2
    public final d0.z0_2 b(View view, d0.z0_2 windowInsets) {
        q1.h.e(view, "view");
        d0.v0_2 insetsImpl = windowInsets.a;
        // Stored in the shared ref before the relayout below, so updateSheetLayout sees the
        // current value.
        this.imeVisible.element = insetsImpl.o(8);
        w.b_2 systemInsets = insetsImpl.f(655);
        q1.h.d(systemInsets, "getInsets(...)");
        // Padding by the inset sizes keeps the content clear of them; the insets are returned
        // unconsumed.
        view.setPadding(systemInsets.a, systemInsets.b, systemInsets.c, systemInsets.d);
        AiTutorPanel.updateSheetLayout(this.frame, this.container, this.views, this.imeVisible, this.screen);
        return windowInsets;
    }
}
