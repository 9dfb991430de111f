/*
 * One-shot layout listener that smooth-scrolls the result panel's scroll view to the top edge of
 * the given solution layout, once that layout has been laid out.
 */
package app.lorrevel.ui2;

import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class ScrollToViewListener implements View.OnLayoutChangeListener {
    public final QuizResultPanel scrollContainer;
    public final LinearLayout view;

    public ScrollToViewListener(QuizResultPanel quizResultPanel, LinearLayout linearLayout) {
        this.scrollContainer = quizResultPanel;
        this.view = linearLayout;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        // Removing itself first makes this run only once, even when it returns early below.
        view.removeOnLayoutChangeListener(this);
        QuizResultPanel quizResultPanel = this.scrollContainer;
        ScrollView scrollView = quizResultPanel.scrollView;
        LinearLayout linearLayout = quizResultPanel.solutionLayout;
        LinearLayout linearLayout2 = this.view;
        // If the panel has since switched to another solution layout, or this one is detached,
        // nothing scrolls.
        if (linearLayout != linearLayout2 || !linearLayout2.isAttachedToWindow()) {
            return;
        }
        Rect rect = new Rect(0, 0, linearLayout2.getWidth(), linearLayout2.getHeight());
        // This maps the layout's bounds into the scroll view's coordinates; for example, a layout
        // 40 px into a child placed at 300 px gives a top of 340.
        scrollView.offsetDescendantRectToMyCoords(linearLayout2, rect);
        scrollView.smoothScrollTo(0, rect.top);
    }
}
