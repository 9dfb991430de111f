package app.lorrevel.ui2;

import android.widget.CompoundButton;

import app.velbetra.android.lorrevel.LocalBankActivity;

public final class BankToggleListener implements CompoundButton.OnCheckedChangeListener {
   public final LocalBankActivity activity;
   public final String key;
   public final p1.a_2 stateSupplier;
   public final l.w1_2 toggle;
   public final p1.l_2 updater;

   public BankToggleListener(p1.a_2 action, LocalBankActivity localBankActivity, String str, l.w1_2 switchView, p1.l_2 transform) {
      this.stateSupplier = action;
      this.activity = localBankActivity;
      this.key = str;
      this.toggle = switchView;
      this.updater = transform;
   }

   @Override // android.widget.CompoundButton.OnCheckedChangeListener
   public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
      p1.a_2 stateSupplier = this.stateSupplier;
      LocalBankActivity activity = this.activity;
      String key = this.key;
      l.w1_2 toggle = this.toggle;
      p1.l_2 updater = this.updater;

      if (z == ((Boolean) stateSupplier.a()).booleanValue()) {
         return;
      }
      Object result;
      try {
         synchronized (activity.bankIdFlow()) {
            if (activity.canUseBank()) {
               updater.i(z);
            }
         }
         result = c1.i_2.a;
      } catch (Throwable th) {
         result = a.a_2.k(th);
      }
      if (c1.e_2.a(result) != null) {
         activity.showError(key);
      }
      // always show the stored state, whether or not the change went through
      toggle.setChecked((Boolean) stateSupplier.a());
   }

}
