/*
 * Waits for the root layout to attach to a window, then secures the activity window and gives
 * focus to focusView.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;

public final class FocusOnAttachListener implements View.OnAttachStateChangeListener {
   public final ChildHomeActivity activity;
   public final LinearLayout focusView;
   public final LinearLayout root;
	 public FocusOnAttachListener(LinearLayout root, ChildHomeActivity activity, LinearLayout focusView) {
		 this.root = root;

		 this.activity = activity;

		 this.focusView = focusView;
	 }

   @Override // android.view.View.OnAttachStateChangeListener
   public final void onViewAttachedToWindow(View view) {
      // Removing the listener first means later attaches of root do nothing, so this runs once.
      this.root.removeOnAttachStateChangeListener(this);
      // FLAG_SECURE
      this.activity.getWindow().addFlags(8192);
      this.focusView.requestFocus();
   }

   @Override // android.view.View.OnAttachStateChangeListener
   public final void onViewDetachedFromWindow(View view) {
   }
}
