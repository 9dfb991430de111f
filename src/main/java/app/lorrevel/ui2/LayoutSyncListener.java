/*
 * Serves two kinds of view as one layout listener, with caseIndex choosing the kind. For 0, a
 * height change posts a DispatchTask for a ChildHomeSheet. For any other value, it shifts an
 * ImageZoomController's offsets so its image stays centred after a resize.
 */
package app.lorrevel.ui2;

import android.view.View;

import monitor.DispatchTask;

public final class LayoutSyncListener implements View.OnLayoutChangeListener {
   // Selects which of the merged listeners this instance acts as.
   public final int caseIndex;
   public final Object target;

   public LayoutSyncListener(int i, Object target) {
      this.caseIndex = i;
      this.target = target;
   }

   @Override
   public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
      switch (this.caseIndex) {
         case 0:
            ChildHomeSheet sheet = (ChildHomeSheet) this.target;
            // Only a change in height (bottom minus top, new against old) counts; a width-only
            // change posts nothing.
            if (i4 - i2 != i8 - i6) {
               sheet.root.post(new DispatchTask(12, sheet));
            }
            return;

         default:
            ImageZoomController imageZoomController = (ImageZoomController) this.target;
            // keep the zoomed image centred when the view size changes
            if (i3 - i != i7 - i5 || i4 - i2 != i8 - i6) {
               // Example: a width growing from 400 to 500 raises offsetX by (500 - 400) / 2 = 50
               // before applyMatrix is called; a shrink lowers it the same way.
               imageZoomController.offsetX = ((i3 - i) - (i7 - i5)) / 2.0f + imageZoomController.offsetX;
               imageZoomController.offsetY = ((i4 - i2) - (i8 - i6)) / 2.0f + imageZoomController.offsetY;
               imageZoomController.applyMatrix();
            }
            return;
      }
   }
}
