/*
 * Cleans up when the watched view leaves the window. It clears the owner's overlay field and calls
 * release, restores the hidden view's accessibility importance, and returns focus to the given
 * view if that view is still shown.
 */
package app.lorrevel.ui2;

import android.view.View;

public final class FocusRestoreListener implements View.OnAttachStateChangeListener {
    public final AiTutorPanel owner;
    public final View hiddenView;
    public final int savedImportance;
    public final View focusView;

    public FocusRestoreListener(final AiTutorPanel owner, final View hiddenView, final int n, final View focusView) {
        this.owner = owner;
        this.hiddenView = hiddenView;
        this.savedImportance = n;
        this.focusView = focusView;
    }

    @Override
    public final void onViewAttachedToWindow(final View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(final View view) {
        final AiTutorPanel owner = this.owner;
        owner.overlay = null;
        owner.release();
        // Puts back the importance value passed in at construction, so the view underneath is
        // again treated as the constructor's value says.
        this.hiddenView.setImportantForAccessibility(this.savedImportance);
        final View focusView = this.focusView;
        // focusView may be null or no longer visible; isShown keeps focus from being sent to a
        // view the user cannot see.
        if (focusView != null && focusView.isShown()) {
            focusView.requestFocus();
        }
    }
}
