/*
 * Keeps a bank toggle switch in line with a stored state. When the user flips it, the new value is
 * compared with stateSupplier, and updater runs only if canUseBank() allows it, with a lock held
 * on the activity's bankIdFlow. A failure shows the message for key, and the switch is then reset
 * to whatever stateSupplier now reports.
 */
package app.lorrevel.ui2;

import android.widget.CompoundButton;

import app.velbetra.android.lorrevel.LocalBankActivity;

public final class BankToggleListener implements CompoundButton.OnCheckedChangeListener {
   public final LocalBankActivity activity;
   public final String key;
   public final kotlin.jvm.functions.Function0 stateSupplier;
   public final androidx.appcompat.widget.SwitchCompat toggle;
   public final kotlin.jvm.functions.Function1 updater;

   public BankToggleListener(kotlin.jvm.functions.Function0 action, LocalBankActivity localBankActivity, String str, androidx.appcompat.widget.SwitchCompat switchView, kotlin.jvm.functions.Function1 transform) {
      this.stateSupplier = action;
      this.activity = localBankActivity;
      this.key = str;
      this.toggle = switchView;
      this.updater = transform;
   }

   @Override // android.widget.CompoundButton.OnCheckedChangeListener
   public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
      kotlin.jvm.functions.Function0 stateSupplier = this.stateSupplier;
      LocalBankActivity activity = this.activity;
      String key = this.key;
      androidx.appcompat.widget.SwitchCompat toggle = this.toggle;
      kotlin.jvm.functions.Function1 updater = this.updater;

      // The setChecked call at the end changes the switch only when it differs from the stored
      // state, so it re-enters this method with z equal to that state, and this check ends the
      // nested call.
      if (z == ((Boolean) stateSupplier.invoke()).booleanValue()) {
         return;
      }
      Object result;
      try {
         // The canUseBank() check and the update run as one step under this lock, against any
         // other code that locks the same bankIdFlow object.
         synchronized (activity.bankIdFlow) {
            if (activity.canUseBank()) {
               updater.invoke(z);
            }
         }
         result = kotlin.Unit.INSTANCE;
      } catch (Throwable th) {
         // A Throwable from the update does not propagate; result comes from a.a_2.k instead of
         // Unit, and a non-null c1.e_2.a(result) then shows the message for key.
         result = a.a_2.k(th);
      }
      if (c1.e_2.a(result) != null) {
         activity.showMessage(key);
      }
      // always show the stored state, whether or not the change went through
      toggle.setChecked((Boolean) stateSupplier.invoke());
   }

}
